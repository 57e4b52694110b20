// Stand-in for the host platform: design-time metadata read from metadata/<id>.json (the id is the number).
package kd.bos.metadata.dao;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import standin.Store;

public class MetadataDao {
    /** The stand-in's metadata ids are the numbers themselves. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Form) {
            return new FormMetadata(id);
        }
        return new EntityMetadata(id, Store.metadata(id));
    }
}
