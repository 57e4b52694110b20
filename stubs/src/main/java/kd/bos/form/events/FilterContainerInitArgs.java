// Stand-in for the host platform: a list's filter panel is set up; its columns (made on first ask) keep what
// the plug-ins set.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, FilterColumn> filterColumns = new LinkedHashMap<>();

    public FilterContainerInitArgs(Object source) {
        super(source);
    }

    public FilterColumn getFilterColumn(String fieldName) {
        return filterColumns.computeIfAbsent(fieldName, FilterColumn::new);
    }

    public Map<String, FilterColumn> getFilterColumns() { return filterColumns; }
}
