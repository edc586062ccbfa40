/*
 * Tests NamedItemRegistry, which keeps NamedItems in insertion order and finds them by name
 * ignoring case; the items are lambdas returning their name. A null item is skipped. A second item
 * whose name differs only in case is iterated, but lookup returns the first. An item with a null
 * name throws, the iterator refuses remove, and matching does not follow the default Locale.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/** Items kept in order and found by name whatever the case. */
public class NamedItemRegistryTest {

    @Test
    public void itemsAreFoundIgnoringCaseAndIteratedInOrder() {
        NamedItemRegistry registry = new NamedItemRegistry();
        NamedItem lakeview = () -> "Lakeview Gate", techPark = () -> "TECH PARK", library = () -> "Library";
        registry.add(lakeview);
        registry.add(techPark);
        registry.add(library);

        assertSame(lakeview, registry.findByName("LAKEVIEW gate"));
        assertSame(techPark, registry.findByName("tech park"));
        assertSame(library, registry.findByName("library"));
        // Only whole names match; a prefix finds nothing.
        assertNull(registry.findByName("Lakeview"));
        assertEquals(List.of(lakeview, techPark, library), items(registry));
    }

    @Test
    public void duplicatesNullsAndRemovalFollowTheRules() {
        NamedItemRegistry registry = new NamedItemRegistry();
        NamedItem first = () -> "Stop 1", second = () -> "STOP 1";
        registry.add(first);
        registry.add(null);
        registry.add(second);
        // the first added under a name is found; both are iterated
        assertSame(first, registry.findByName("stop 1"));
        assertEquals(List.of(first, second), items(registry));
        // A null name finds nothing rather than throwing.
        assertNull(registry.findByName(null));

        try {
            registry.add(() -> null);
            fail("an item without a name");
        } catch (NullPointerException expected) {
            // refused before either collection changes
        }
        Iterator<NamedItem> iterator = registry.iterator();
        iterator.next();
        try {
            iterator.remove();
            fail("remove through the iterator");
        } catch (UnsupportedOperationException expected) {
            // the list and the name index stay the same
        }
        assertEquals(List.of(first, second), items(registry));

        // the lookup does not depend on the device's language (Turkish lowercases I to a dotless i)
        Locale device = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("tr", "TR"));
            NamedItem info = () -> "INFO DESK";
            registry.add(info);
            assertSame(info, registry.findByName("info desk"));
        } finally {
            // Restored in finally so the Turkish default cannot leak into later tests in the same
            // JVM.
            Locale.setDefault(device);
        }
    }

    /**
     * Copies the registry through forEach so that order and contents can be checked against
     * List.of in one assert.
     */
    private static List<NamedItem> items(NamedItemRegistry registry) {
        List<NamedItem> items = new ArrayList<>();
        registry.forEach(items::add);
        return items;
    }
}
