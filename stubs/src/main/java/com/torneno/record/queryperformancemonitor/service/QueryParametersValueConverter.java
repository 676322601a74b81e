// Stand-in for the platform's QueryParametersValueConverter: reads recorded query parameters from an expression value.
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;

public class QueryParametersValueConverter {
  public ImmutableDictionary fromValue(Value<ImmutableDictionary> parameters, AppianScriptContext context) {
    return Value.isNull(parameters) ? ImmutableDictionary.empty() : parameters.getValue();
  }
}
