/*
 * Holds a shared US-ASCII Charset constant, resolved once at class load.
 */
package unnamed;

import java.nio.charset.Charset;

/**
 * Shared charset constants.
 */
public final class Charsets {
      public static final Charset US_ASCII = Charset.forName("US-ASCII");
}
