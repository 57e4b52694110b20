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

    /** The condition as expression text (one script). */
    public String[] buildFilterScript() {
        return new String[] {condition == null ? "" : condition.toScript()};
    }

    public EntityType getEntityType() {
        return entityType;
    }
}
