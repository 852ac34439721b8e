// Stand-in for the platform's kd.bos.form.control.EntryGrid: the grid showing an entry of a form (its key is the
// entry's): the rows the user selected and the listeners of clicks on its rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    /** The indexes of the rows the user selected. */
    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The user selects rows (kd.bos.mvc.form.FormView.selectEntryRows). */
    public void selectRows(int... rows) {
        this.selectRows = rows.clone();
    }

    /** A click on a row: the row click listeners hear it. */
    public void rowClick(int row) {
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** The rows the grid shows: the entry's rows in the form's model. */
    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }
}
