// Stand-in for the host platform: the grid of an entry (see AbstractGrid for the kept state).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.events.PackageDataListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;

public class EntryGrid extends AbstractGrid {
    protected final List<EntryGridBindDataListener> bindDataListeners = new ArrayList<>();
    protected final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private String focusField;

    public void addDataBindListener(EntryGridBindDataListener listener) {
        if (!bindDataListeners.contains(listener)) {
            bindDataListeners.add(listener);
        }
    }

    private final java.util.Map<Integer, PackageDataEvent> packaged = new java.util.HashMap<>();

    /** Stand-in: what the package-data listeners set for a row at the last binding (e.g. its combo list). */
    public PackageDataEvent getPackagedRow(int row) { return packaged.get(row); }

    public void addPackageDataListener(PackageDataListener listener) {
        if (!packageDataListeners.contains(listener)) {
            packageDataListeners.add(listener);
        }
    }

    /** Moves the focus to a cell: the row becomes selected and current. */
    public void focusCell(int row, String fieldKey) {
        selectRows(row);
        focusField = fieldKey;
    }

    /** Stand-in: the grid binds its rows (the view calls this when it binds data or updates the entry). */
    public void bindData(List<RowDataEntity> rows) {
        EntryGridBindDataEvent e = new EntryGridBindDataEvent(this, rows);
        for (EntryGridBindDataListener l : new ArrayList<>(bindDataListeners)) {
            l.entryGridBindData(e);
        }
        for (RowDataEntity row : rows) {
            for (PackageDataListener l : new ArrayList<>(packageDataListeners)) {
                PackageDataEvent pe = new PackageDataEvent(this, row.getRowIndex(), row.getDataEntity());
                l.packageData(pe);
                packaged.put(row.getRowIndex(), pe);
            }
        }
    }
}
