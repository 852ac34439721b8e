// Stand-in for the platform's kd.bos.form.control.events.RowClickEventListener: hears the clicks on an entry
// grid's rows.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
