// Stand-in for the platform's kd.bos.form.FormShowParameter: which form to show, with its custom parameters.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormShowParameter {
    private String formId;
    private String appId;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private CloseCallBack closeCallBack;
    private kd.bos.bill.OperationStatus status;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.clear();
        if (params != null) {
            customParams.putAll(params);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    /** A parameter reaches the form as JSON: an array comes back as a JSON array, a date as its text
     *  (yyyy-MM-dd HH:mm:ss). */
    public void setCustomParam(String key, Object value) {
        if (value instanceof java.util.Date) {
            value = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) value);
        } else if (value instanceof Object[]) {
            value = new com.alibaba.fastjson.JSONArray(new java.util.ArrayList<>(java.util.Arrays.asList((Object[]) value)));
        }
        customParams.put(key, value);
    }

    /** What the form is opened for (a new bill unless set otherwise). */
    public kd.bos.bill.OperationStatus getStatus() {
        return status == null ? kd.bos.bill.OperationStatus.ADDNEW : status;
    }

    public void setStatus(kd.bos.bill.OperationStatus status) {
        this.status = status;
    }

    /** The form's title, and whether it shows one. */
    private String caption;
    private boolean showTitle = true;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** Whom the form's close calls back (closedCallBack), with what action id. */
    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @Override
    public String toString() {
        return formId + (customParams.isEmpty() ? "" : " " + customParams);
    }
}
