/*
 * Locks a newly created form: hides the save, write-back and tree-view controls, and disables the
 * design tab.
 */
package kd.mpscmm.msbd.formplugin;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class MsbdApiConvertRuleLockEdit extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(false, "btnsave", "btnwriteback", "tbar_treeview");
        getView().setEnable(false, "tbctrl_design");
        // Lets the form open as unchanged.
        getModel().setDataChanged(false);
    }

}
