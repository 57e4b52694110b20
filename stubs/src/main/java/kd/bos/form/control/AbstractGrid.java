// Stand-in for the host platform: a grid bound to an entry; keeps the selected rows, hidden operation items,
// column properties and its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {
    protected int[] selectRows = new int[0];
    protected final Map<String, List<String>> hiddenOperateItems = new HashMap<>();
    protected final Map<String, Object> columnProperties = new HashMap<>();
    protected final Map<Integer, String> rowBackcolors = new HashMap<>();
    protected final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public String getEntryKey() { return key; }

    public IDataModel getModel() { return view == null ? null : view.getModel(); }

    public int[] getSelectRows() { return selectRows.clone(); }

    /** Focused row (the entry's current row) and selected rows. */
    public GridState getEntryState() {
        IDataModel model = getModel();
        int focus = model != null ? model.getEntryCurrentRowIndex(key) : selectRows.length > 0 ? selectRows[0] : -1;
        return new GridState(focus, selectRows);
    }

    public void selectRows(int[] rows) {
        selectRows = rows == null ? new int[0] : rows.clone();
        IDataModel model = getModel();
        if (model != null && selectRows.length > 0) {
            model.setEntryCurrentRowIndex(key, selectRows[0]);
        }
    }

    public void selectRows(int row) {
        selectRows(new int[] { row });
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
        IDataModel model = getModel();
        if (model != null) {
            model.setEntryCurrentRowIndex(key, focusRow);
        }
    }

    public void hideOperateItems(String operateColumnKey, int row, List<String> items) {
        List<String> hidden = hiddenOperateItems.computeIfAbsent(operateColumnKey + "#" + row, k -> new ArrayList<>());
        for (String item : items) {
            if (!hidden.contains(item)) {
                hidden.add(item);
            }
        }
    }

    /** Stand-in: the items hidden in one row of an operation column. */
    public List<String> getHiddenOperateItems(String operateColumnKey, int row) {
        List<String> hidden = hiddenOperateItems.get(operateColumnKey + "#" + row);
        return hidden == null ? Collections.emptyList() : Collections.unmodifiableList(hidden);
    }

    /**
     * Stand-in: rows left the entry (the model calls this): their per-row state goes, later rows move up, the
     * selection is cleared; null means every row left.
     */
    public void rowsRemoved(int[] removedRows) {
        selectRows = new int[0];
        Map<String, List<String>> kept = new HashMap<>();
        for (Map.Entry<String, List<String>> e : hiddenOperateItems.entrySet()) {
            int hash = e.getKey().lastIndexOf('#');
            int row = Integer.parseInt(e.getKey().substring(hash + 1));
            int moved = removedRows == null ? -1 : shift(row, removedRows);
            if (moved >= 0) {
                kept.put(e.getKey().substring(0, hash + 1) + moved, e.getValue());
            }
        }
        hiddenOperateItems.clear();
        hiddenOperateItems.putAll(kept);
        Map<Integer, String> colors = new HashMap<>();
        for (Map.Entry<Integer, String> e : rowBackcolors.entrySet()) {
            int moved = removedRows == null ? -1 : shift(e.getKey(), removedRows);
            if (moved >= 0) {
                colors.put(moved, e.getValue());
            }
        }
        rowBackcolors.clear();
        rowBackcolors.putAll(colors);
    }

    private static int shift(int row, int[] removedRows) {
        int before = 0;
        for (int r : removedRows) {
            if (r == row) {
                return -1;
            }
            if (r < row) {
                before++;
            }
        }
        return row - before;
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.put(fieldKey + "." + property, value);
    }

    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            rowBackcolors.put(row, color);
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperLinkListeners.contains(listener)) {
            hyperLinkListeners.add(listener);
        }
    }

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    /** Stand-in: the user clicks a hyperlink cell; the row is selected first. */
    public HyperLinkClickEvent hyperLinkClick(String fieldName, int row) {
        selectRows(row);
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(e);
        }
        return e;
    }

    /** Stand-in: the user clicks (or double-clicks) a row; the row is selected first. */
    public void rowClick(int row, boolean doubleClick) {
        selectRows(row);
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            if (doubleClick) {
                l.entryRowDoubleClick(e);
            } else {
                l.entryRowClick(e);
            }
        }
    }

    @Override
    public String toString() {
        return key + Arrays.toString(selectRows);
    }
}
