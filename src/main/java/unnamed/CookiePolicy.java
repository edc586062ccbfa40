/*
 * Enumerates two cookie-handling modes: strict and browser-compatible.
 */
package unnamed;

public enum CookiePolicy {

    STRICT,
    BROWSER_COMPATIBLE;

}
