// Stand-in for the platform's kd.bos.form.control.events.BeforeItemClickEvent: a toolbar item about to be clicked.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends BeforeClickEvent {
    private static final long serialVersionUID = 1L;
    private final String itemKey;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
