// Stand-in for the host platform: builds the show parameter of an F7 list of an entity.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String entityId, boolean isMultiSelect) {
        return createShowListForm(entityId, isMultiSelect, 0);
    }

    /** The style (0, 1, 2: how the list looks) is kept as custom parameter "f7Style". */
    public static ListShowParameter createShowListForm(String entityId, boolean isMultiSelect, int f7Style) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(entityId);
        p.setMultiSelect(isMultiSelect);
        p.setLookUp(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("f7Style", f7Style);
        return p;
    }
}
