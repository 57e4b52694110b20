// Stand-in for the host platform: the property tree of an entity type: a root node for the entity, a node per
// field (id = key, or "entry.key" with the entry-key prefix; text = display name), a node per entry holding its
// fields; with includeBDRefProp a reference field's node holds the referenced type's fields ("field.sub").
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import standin.PkProp;

public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(EntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode(null, type.getName(), type.getDisplayName().getLocaleValue(), true);
        addEntity(root, type, null, option, true);
        return root;
    }

    private static void addEntity(TreeNode node, EntityType type, String prefix, PropTreeBuildOption option,
            boolean header) {
        boolean listed = option.getEntityKeys() == null || option.getEntityKeys().contains(type.getName());
        for (IDataEntityProperty p : type.getProperties().toArray(new IDataEntityProperty[0])) {
            if (p instanceof EntryProp) {
                if (!option.isIncludeChildEntity() || !(((EntryProp) p).getItemType() instanceof EntityType)) {
                    continue;
                }
                TreeNode entry = new TreeNode(node.getId(), p.getName(), p.getDisplayName().getLocaleValue());
                addEntity(entry, (EntityType) ((EntryProp) p).getItemType(),
                    option.isIncludeEntryEntityAsKeyPrefix() ? p.getName() : null, option, false);
                if (entry.getChildren() != null && !entry.getChildren().isEmpty()) {
                    node.addChild(entry);
                }
                continue;
            }
            if (!listed || (p instanceof PkProp && !option.isIncludePKField()) || "seq".equals(p.getName()) && !header
                || !option.matches(p)) {
                continue;
            }
            String id = prefix == null ? p.getName() : prefix + "." + p.getName();
            TreeNode field = new TreeNode(node.getId(), id, p.getDisplayName().getLocaleValue());
            if (p instanceof BasedataProp && option.isIncludeBDRefProp()
                && ((BasedataProp) p).getComplexType() instanceof EntityType) {
                EntityType ref = (EntityType) ((BasedataProp) p).getComplexType();
                for (IDataEntityProperty rp : ref.getFields().values()) {
                    field.addChild(new TreeNode(id, id + "." + rp.getName(), rp.getDisplayName().getLocaleValue()));
                }
                if (option.isIncludeBDPropPK()) {
                    field.addChild(new TreeNode(id, id + ".id", "id"));
                }
            }
            node.addChild(field);
        }
    }
}
