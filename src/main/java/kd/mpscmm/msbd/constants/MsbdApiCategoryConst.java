/*
 * Field keys and status codes for the API category entity. The edit plugin moves a category from
 * STATUS_SAVE straight to STATUS_AUDIT on save, and the list plugin reads ISLEAF before allowing
 * new records.
 */
package kd.mpscmm.msbd.constants;

public class MsbdApiCategoryConst {
    public final static String ENTITY_TAG = "msbd_apigroup";

    public final static String NUMBER = "number";
    public final static String NAME = "name";
    public final static String STATUS = "status";
    public final static String ENABLE = "enable";
    public final static String MASTERID = "masterid";
    public final static String PARENT = "parent";

    public final static String ISLEAF = "isleaf";

    public final static String STATUS_SAVE = "A";
    public final static String STATUS_SUBMIT = "B";
    public final static String STATUS_AUDIT = "C";
}
