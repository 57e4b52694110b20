/*
 * Reads field values by name through reflection, searching the target's class and then each
 * superclass. The result array lines up with the name array. A field that is not found leaves null
 * at its position.
 */
package kd.mpscmm.msbd.algox.common.util;

import java.lang.reflect.Field;

/**
 * 反射工具
 */
public class ReflectUtils {

    /**
     * 读取对象的字段值（含父类声明的私有字段），字段不存在时对应位置为 null
     */
    public static Object[] reflectFieldsValue(Object target, String[] fieldNames) {
        Object[] values = new Object[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            // The search stops at the first class that declares the name, so a subclass field
            // hides a superclass field of the same name.
            for (Class<?> clazz = target.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
                try {
                    Field field = clazz.getDeclaredField(fieldNames[i]);
                    field.setAccessible(true);
                    values[i] = field.get(target);
                    break;
                } catch (NoSuchFieldException e) {
                    // 继续在父类中查找
                } catch (IllegalAccessException e) {
                    // An unreadable field leaves null and ends the search for that name without
                    // trying superclasses.
                    break;
                }
            }
        }
        return values;
    }

    private ReflectUtils() {
    }
}
