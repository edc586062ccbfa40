/*
 * Keeps NamedItem entries in insertion order together with a case-insensitive index from each
 * lower-cased name to every item added under it. add is the only method that changes either
 * collection and updates both together. Duplicate names are kept rather than replaced, and a
 * lookup returns the earliest item added under a name. Iteration is read-only and follows
 * insertion order.
 */
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NamedItemRegistry implements Iterable<NamedItem> {

    private final List<NamedItem> items = new LinkedList<NamedItem>();

    private final Map<String, List<NamedItem>> itemsByName = new HashMap<String, List<NamedItem>>();

    /**
     * Returns the first item with the given name, ignoring case, or null.
     */
    public NamedItem findByName(String name) {
        if (name == null) {
            return null;
        }
        List<NamedItem> found = itemsByName.get(toKey(name));
        return found == null || found.isEmpty() ? null : found.get(0);
    }

    public void add(NamedItem unit) {
        if (unit == null) {
            return;
        }
        String key = toKey(unit.getName());
        List<NamedItem> entriesForAlias = itemsByName.get(key);
        if (entriesForAlias == null) {
            entriesForAlias = new LinkedList<NamedItem>();
            itemsByName.put(key, entriesForAlias);
        }
        entriesForAlias.add(unit);
        items.add(unit);
    }

    /**
     * Lower-casing with Locale.US keeps keys independent of the device locale, so "Item" and
     * "ITEM" both map to "item"; a null name throws here, so add fails on an item whose name is
     * null.
     */
    private static String toKey(String name) {
        return name.toLowerCase(Locale.US);
    }

    @Override
    public Iterator<NamedItem> iterator() {
        // The unmodifiable view makes the iterator's remove throw, so callers cannot take an item
        // out of the list while it stays in the name index.
        return Collections.unmodifiableList(items).iterator();
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
