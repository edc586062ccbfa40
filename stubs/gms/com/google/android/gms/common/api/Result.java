/* Stand-in for Google Play services' Result: what a Play services call answers with (the type
 * bound of PendingResult and ResultCallback). */
package com.google.android.gms.common.api;

/**
 * Declares no getStatus() here, unlike the real Result.
 */
public interface Result {
}
