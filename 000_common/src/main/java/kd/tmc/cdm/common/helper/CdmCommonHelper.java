/*
 * Opens a bill form from a form plugin. It builds a BillShowParameter from a loosely typed map,
 * and missing or wrongly typed entries fall back to defaults.
 */
package kd.tmc.cdm.common.helper;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 票据表单通用方法
 */
public class CdmCommonHelper {

    /**
     * 打开单据新增页面
     *
     * @param param  formId：单据标识；customParam：自定义参数（Map）；showType：打开方式（ShowType，默认新页签）；
     *               pkId、status：打开已有单据时的主键和状态
     * @param plugin 打开单据的插件
     */
    @SuppressWarnings("unchecked")
    public static void showWebBill(Map<String, Object> param, AbstractFormPlugin plugin) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId((String) param.get("formId"));
        Object pkId = param.get("pkId");
        if (pkId != null) {
            showParameter.setPkId(pkId);
        }
        Object status = param.get("status");
        // An explicit OperationStatus wins. Otherwise a pkId opens the bill in EDIT, and no pkId
        // opens a new bill in ADDNEW.
        showParameter.setStatus(status instanceof OperationStatus ? (OperationStatus) status
                : pkId != null ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        Object customParam = param.get("customParam");
        // Copies each entry as a custom parameter; a non-Map value is ignored.
        if (customParam instanceof Map) {
            ((Map<String, Object>) customParam).forEach(showParameter::setCustomParam);
        }
        Object showType = param.get("showType");
        // Defaults to a new main tab page when no ShowType is given.
        showParameter.getOpenStyle().setShowType(showType instanceof ShowType ? (ShowType) showType : ShowType.MainNewTabPage);
        plugin.getView().showForm(showParameter);
    }
}
