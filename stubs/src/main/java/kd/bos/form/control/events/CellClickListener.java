// Stand-in for the platform: listens to clicks on grid cells.
package kd.bos.form.control.events;

public interface CellClickListener {
    void cellClick(CellClickEvent e);

    void cellDoubleClick(CellClickEvent e);
}
