// Stand-in for the host platform: turns a FilterCondition on an entity into a QFilter (QFilter.of on the
// condition's expression text) and into filter scripts.
package kd.bos.entity.filter;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final EntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;
    private UserService userService;

    public FilterBuilder(EntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public FilterBuilder(EntityType entityType, FilterCondition condition, boolean ignoreUnknownField) {
        this(entityType, condition);
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void buildFilter() {
        buildFilter(false);
    }

    public void buildFilter(boolean ignoreEntryFields) {
        String script = condition == null ? "" : condition.toScript();
        qFilter = StringUtils.isBlank(script) ? null : QFilter.of(script);
    }

    /** The filter built by buildFilter, or null when the condition has no rows. */
    public QFilter getQFilter() {
        return qFilter;
    }

    /** The built filter as a list (empty when there is none). */
    public java.util.List<QFilter> getQFilters() {
        java.util.List<QFilter> list = new java.util.ArrayList<>();
        if (qFilter != null) {
            list.add(qFilter);
        }
        return list;
    }

    /** The condition as {expression text, the same text with the fields' display names} ("" when empty). */
    public String[] buildFilterScript() {
        if (condition == null) {
            return new String[] {"", ""};
        }
        String script = condition.toScript();
        java.util.List<String> names = new java.util.ArrayList<>();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            names.add(row.getFieldName());
            kd.bos.dataentity.metadata.IDataEntityProperty p = row.getFieldName() == null || entityType == null ? null
                    : entityType.findProperty(row.getFieldName());
            if (p != null) {
                row.setFieldName(p.getDisplayName().getLocaleValue());
            }
        }
        String desc = condition.toScript();
        for (int i = 0; i < names.size(); i++) {
            condition.getFilterRow().get(i).setFieldName(names.get(i));
        }
        return new String[] {script, desc};
    }

    public EntityType getEntityType() {
        return entityType;
    }
}
