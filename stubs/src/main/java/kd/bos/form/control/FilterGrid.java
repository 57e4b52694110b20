// Stand-in for the host platform: a filter grid control; keeps its entity, columns and condition (the value the
// plug-in sets is what the user sees and edits: getFilterGridState().getFilterCondition()).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private final FilterGridState state = new FilterGridState();

    public void SetValue(FilterCondition condition) {
        state.setFilterCondition(condition);
    }

    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getEntityNumber() { return entityNumber; }
    public void setFilterColumns(List<Map<String, Object>> filterColumns) { this.filterColumns = filterColumns; }
    public List<Map<String, Object>> getFilterColumns() { return filterColumns; }
    public FilterGridState getFilterGridState() { return state; }
}
