/* Stand-in for Google Play services' ConnectionResult: the outcome codes of checking for and
 * connecting to Play services (the in-process stand-ins never fail, so none is made). */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    /**
     * The real class has public constructors; this one cannot be created.
     */
    private ConnectionResult() {
    }
}
