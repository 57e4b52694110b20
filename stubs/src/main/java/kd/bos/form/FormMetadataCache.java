// Stand-in for the host platform: form configurations, from the registry (entity.<formId>) and the entity's
// metadata kind (a bill entity gives model type "bill", basedata "base", any other "dynamic").
package kd.bos.form;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import standin.Registry;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        String entityId = Registry.entityOf(formId);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        String modelType = type instanceof BillEntityType ? "bill"
                : type instanceof BasedataEntityType ? "base" : "dynamic";
        return new FormConfig(entityId, modelType);
    }
}
