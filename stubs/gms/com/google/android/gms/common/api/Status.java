/* Stand-in for Google Play services' Status: the outcome code of a Play services call
 * (0 is CommonStatusCodes.SUCCESS). */
package com.google.android.gms.common.api;

/**
 * Has no getStatusCode() or isSuccess() here, unlike the real Status.
 */
public final class Status implements Result {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
