/*
 * Expression function that returns every connected environment from the admin service as a list
 * value. When asked, it first sorts the list: environments enabled on both sides come first, and
 * within each group the most recent last action date comes first.
 */
package com.torneno.connectedenvironments.functions;

import com.torneno.connectedenvironments.ConnectedEnvironmentsAdminService;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.type.cdt.ConnectedEnvironmentDto;

import java.util.List;

public class GetConnectedEnvironmentsFunction extends Function {
    private static final long serialVersionUID = 1L;
    private static final String FN_NAME = "connectedenvironments_getEnvironments";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private static final String[] KEYWORDS = { "sortByEnabledAndLastActionDate" };
    private transient ConnectedEnvironmentsAdminService connectedEnvironmentsService;

    public GetConnectedEnvironmentsFunction(ConnectedEnvironmentsAdminService connectedEnvironmentsService) {
        this.connectedEnvironmentsService = connectedEnvironmentsService;
        // Registers the single keyword that names the optional sort flag argument.
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext context)
            throws ScriptException {
        check(value, 0, 1);
        // With no argument the list keeps the order the service returned. A present argument is
        // read as a boolean.
        boolean sortByEnabledAndLastActionDate = (value.length > 0 && value[0].booleanValue());
        List<ConnectedEnvironmentDto> connectedEnvironments = connectedEnvironmentsService.getAllEnvironments();
        if (sortByEnabledAndLastActionDate) {
            sortCEsByEnabledAndLastActionDate(connectedEnvironments);
        }
        return ConnectedEnvironmentsCdtUtils.cdtListToValue(connectedEnvironments);
    }

    /**
     * Sorts in place, so the service must return a modifiable list. Enabled here means both
     * isEnabled and isRemoteEnabled. An environment enabled locally but not remotely sorts with
     * the disabled ones.
     */
    void sortCEsByEnabledAndLastActionDate(final List<ConnectedEnvironmentDto> connectedEnvironments) {
        connectedEnvironments.sort((dto1, dto2) -> {
            boolean dto1Enabled = dto1.isEnabled() && dto1.isRemoteEnabled();
            boolean dto2Enabled = dto2.isEnabled() && dto2.isRemoteEnabled();

            if (dto1Enabled == dto2Enabled) {
                // The comparison is reversed to give descending order, so a later last action date
                // sorts before an earlier one.
                return dto2.getLastActionDate().compareTo(dto1.getLastActionDate());
            } else {
                return dto1Enabled ? -1 : 1;
            }
        });
    }
}
