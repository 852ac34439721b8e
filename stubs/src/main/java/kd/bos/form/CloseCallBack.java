// Stand-in for the platform's kd.bos.form.CloseCallBack: the plug-in whose closedCallBack hears that a form it
// opened was closed, and the action id it is told.
package kd.bos.form;

public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
