/*
 * Requires only a name string from any item that implements it.
 */
package unnamed;

/**
 * An item that NamedItemRegistry can index by its name.
 */
public interface NamedItem {

    String getName();
}
