// Stand-in for the platform's kd.bos.list.events.ListRowClickListener.
package kd.bos.list.events;

public interface ListRowClickListener {
    void listRowClick(ListRowClickEvent evt);
}
