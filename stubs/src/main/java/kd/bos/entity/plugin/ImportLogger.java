// Stand-in for the platform's kd.bos.entity.plugin.ImportLogger: the log of a batch import, kept per row of the
// import file (the row's start index): the messages logged for it, whether it failed, and the bill it was saved as.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ImportLogger {
    private final Map<Integer, List<String>> messages = new TreeMap<>();
    private final Set<Integer> failed = new TreeSet<>();
    private final Map<Integer, Object> saved = new TreeMap<>();
    private Integer current;

    /** Logs a message against the row; a following fail() marks that row failed. */
    public ImportLogger log(Integer rowIndex, String message) {
        messages.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
        current = rowIndex;
        return this;
    }

    /** Marks the row last logged as failed: it is not saved. */
    public ImportLogger fail() {
        if (current != null) {
            failed.add(current);
        }
        return this;
    }

    /** The platform's side: the row was saved as the bill with this id. */
    public void saved(int rowIndex, Object pk) {
        saved.put(rowIndex, pk);
    }

    public boolean isFailed(int rowIndex) {
        return failed.contains(rowIndex);
    }

    /** The id of the bill the row was saved as, or null. */
    public Object getSavedId(int rowIndex) {
        return saved.get(rowIndex);
    }

    public List<String> getMessages(int rowIndex) {
        return messages.containsKey(rowIndex) ? messages.get(rowIndex) : Collections.<String>emptyList();
    }
}
