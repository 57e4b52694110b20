/*
 * Static checks that sort entity properties by kind. notIncludeProperty flags properties to drop,
 * and the other methods test a data-model string against the simple names of the platform's entry,
 * multi-select base data and flex property classes.
 */
package kd.mpscmm.msbd.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TreeEntryProp;

public class DynamicPropertyUtil {

    /**
     * 强制去除多语言文本和外键属性
     */
    public static boolean notIncludeProperty(IDataEntityProperty property) {
        // True for a property named multilanguagetext, or for a long property that holds a
        // reference id, so callers can skip both kinds.
        return "multilanguagetext".equals(property.getName()) || (property instanceof LongProp && ((LongProp) property).isRefId());
    }

    /**
     * 是否单据体类型
     */
    public static boolean isEntry(String dataModel) {
        // Compares against simple class names only, so the string must be exactly e.g.
        // "SubEntryProp", with no package prefix.
        return EntryProp.class.getSimpleName().equals(dataModel)
                || SubEntryProp.class.getSimpleName().equals(dataModel)
                || LinkEntryProp.class.getSimpleName().equals(dataModel)
                || TreeEntryProp.class.getSimpleName().equals(dataModel);
    }

    /**
     * 是否是多选基础资料类型
     */
    public static boolean isMb(String dataModel) {
        return MulBasedataProp.class.getSimpleName().equals(dataModel);
    }

    /**
     * 是否是辅助属性
     */
    public static boolean isFlex(String dataModel) {
        return FlexProp.class.getSimpleName().equals(dataModel);
    }
}
