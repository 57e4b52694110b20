// Stand-in for the host platform: the type of a data entity (a named set of properties).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    LocaleString getDisplayName();

    DataEntityPropertyCollection getProperties();

    IDataEntityType getParent();

    ISimpleProperty getPrimaryKey();

    String getAlias();

    String getExtendName();

    String getDBRouteKey();

    Object createInstance();
}
