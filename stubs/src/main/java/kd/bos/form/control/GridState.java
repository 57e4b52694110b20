// Stand-in for the host platform: the client state of a grid: focused row and selected rows.
package kd.bos.form.control;

public class GridState {
    private final int focusRow;
    private final int[] selectedRows;

    public GridState(int focusRow, int[] selectedRows) {
        this.focusRow = focusRow;
        this.selectedRows = selectedRows;
    }

    public int getFocusRow() { return focusRow; }
    public int[] getSelectedRows() { return selectedRows.clone(); }
}
