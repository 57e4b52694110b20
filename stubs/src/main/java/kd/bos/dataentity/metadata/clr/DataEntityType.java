// Stand-in for the host platform: the data entity type of a plain Java class (used to bind serializers).
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityType extends DynamicObjectType {
    private final Class<?> beanClass;

    private DataEntityType(Class<?> beanClass) {
        super(beanClass.getSimpleName());
        this.beanClass = beanClass;
    }

    public static DataEntityType getDataEntityType(Class<?> beanClass) {
        return new DataEntityType(beanClass);
    }

    @Override
    public Object createInstance() {
        try {
            return beanClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
