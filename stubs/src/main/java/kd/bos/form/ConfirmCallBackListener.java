// Stand-in for the platform's kd.bos.form.ConfirmCallBackListener: the plug-in whose confirmCallBack hears the
// answer to a confirm dialog, and the id it is told.
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
