// Stand-in for the platform: the plug-in and action id that a dialog's result returns to.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CloseCallBack {
    final AbstractFormPlugin plugin;
    final String actionId;

    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }
}
