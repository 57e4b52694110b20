// Stand-in for the host platform: builds the full caption of a field path ("entry.field", "ref.prop") from metadata.
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;

public class EntityParseHelper {

    /** Display names of the path's parts joined with "." (an entry, then its field; a reference, then its property). */
    public static String buildPropFullCaption(EntityType type, String propKey) {
        List<String> captions = new ArrayList<>();
        EntityType current = type;
        String[] parts = propKey.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            EntityType entry = current.getAllEntities().get(parts[i]);
            if (entry != null && entry != current && i < parts.length - 1) {
                captions.add(text(entry.getDisplayName(), parts[i]));
                current = entry;
                continue;
            }
            IDataEntityProperty property = current.findProperty(parts[i]);
            captions.add(property == null ? parts[i] : text(property.getDisplayName(), parts[i]));
            if (property instanceof BasedataProp && i < parts.length - 1) {
                current = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
            }
        }
        return String.join(".", captions);
    }

    /** A bill's field tree: a node per header field, an entry node holding its fields (ids: the field keys). */
    public static kd.bos.entity.tree.TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        kd.bos.metadata.treebuilder.PropTreeBuildOption option = new kd.bos.metadata.treebuilder.PropTreeBuildOption();
        option.setIncludePKField(parameter.isIncludePKField());
        option.setIncludeEntryEntityAsKeyPrefix(false);
        option.setIncludeChildEntity(true);
        return kd.bos.metadata.treebuilder.FormTreeBuilder.buildDynamicPropertyTree(parameter.getEntityType(), option);
    }

    private static String text(LocaleString name, String fallback) {
        String value = name == null ? null : name.getLocaleValue();
        return value == null || value.isEmpty() ? fallback : value;
    }
}
