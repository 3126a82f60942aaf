// Stand-in for the platform: the grid of an entry.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends Control {
    public final List<CellClickListener> cellClickListeners = new ArrayList<>();

    public EntryGrid(String key) {
        super(key);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }
}
