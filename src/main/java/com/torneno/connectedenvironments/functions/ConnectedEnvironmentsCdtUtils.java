package com.torneno.connectedenvironments.functions;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentValueList;
import com.torneno.type.cdt.GeneratedCdt;

import java.util.List;

/**
 * Static helpers for turning generated CDTs into expression values.
 */
public final class ConnectedEnvironmentsCdtUtils {

    private ConnectedEnvironmentsCdtUtils() {
    }

    /**
     * Converts list of GeneratedCdts to Value object
     *
     * @param cdtList list of GeneratedCdts
     * @return Value object from the passed cdtList
     */
    public static Value cdtListToValue(List<? extends GeneratedCdt> cdtList) {
        // Items keep their order, and an empty list yields an empty list value. A null list
        // throws.
        FluentValueList requestValueList = new FluentValueList();
        cdtList.forEach(item -> requestValueList.add(Value.fromTypedValue(item.toTypedValue())));
        return requestValueList.toValue();
    }
}
