// Stand-in for the platform's kd.bos.servicehelper.botp.ConvertServiceHelper: pushes source bills to target
// bills through the BOTP engine of the host (kd.bos.host.Botp): the rule's field mapping and convert plug-ins.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Botp;

public final class ConvertServiceHelper {
    private ConvertServiceHelper() {
    }

    /** Converts the selected source bills; the targets are made, not saved (they keep their source links). */
    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        try {
            Botp.Rule rule = args.getRuleId() == null || args.getRuleId().isEmpty()
                    ? Botp.ruleFor(args.getSourceEntityNumber(), args.getTargetEntityNumber()) : Botp.rule(args.getRuleId());
            List<Object> ids = new ArrayList<>();
            for (ListSelectedRow row : args.getSelectedRows()) {
                if (!ids.contains(row.getPrimaryKeyValue())) {
                    ids.add(row.getPrimaryKeyValue());
                }
            }
            result.getTargets().addAll(Botp.convert(rule, ids));
        } catch (IllegalArgumentException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        if (result.isSuccess() && result.getTargets().isEmpty()) {
            result.setSuccess(false);
            result.setMessage("no source row meets the rule's condition");
        }
        return result;
    }
}
