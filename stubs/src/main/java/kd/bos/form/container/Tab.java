// Stand-in for the platform's kd.bos.form.container.Tab: tab pages, one active. A user's selection tells the
// tab select listeners; activeTab from code only switches the page.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private String activeTab;
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void activeTab(String tabKey) {
        this.activeTab = tabKey;
    }

    public String getActiveTab() {
        return activeTab;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** The user selects a tab page. */
    public void select(String tabKey) {
        this.activeTab = tabKey;
        for (TabSelectListener listener : new ArrayList<>(listeners)) {
            listener.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
