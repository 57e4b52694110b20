// Stand-in for the host platform: a save plug-in of bills made by a contract conversion (fired before the save).
package kd.bos.entity.ctbotp.plugin.save;

import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;

public interface ICtSavePlugIn {
    default void beforeSave(BeforeSaveEventArgs e) {
    }
}
