// Stand-in for the host platform: a property holding one other data entity (a reference).
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
    IDataEntityType getComplexType();
}
