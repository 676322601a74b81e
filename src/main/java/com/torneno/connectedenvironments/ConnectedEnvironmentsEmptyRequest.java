package com.torneno.connectedenvironments;

import com.torneno.core.expr.portable.Value;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * An empty connected environments request to be used when we do not need to send any additional request parameters
 */
public class ConnectedEnvironmentsEmptyRequest extends ConnectedEnvironmentsPayload {

  @Override
  public Map<String, Value> getValueMap() {
    // Serializes as an empty MAP, so the remote side still receives a well-formed body.
    return ImmutableMap.of();
  }
}
