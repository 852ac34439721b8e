// Stand-in for the platform's kd.bos.list.events.ListRowClickListener.
package kd.bos.list.events;

public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent evt) {
    }
}
