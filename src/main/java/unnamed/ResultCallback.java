/*
 * onSuccess gets the response body; onFailure gets the error text.
 */
package unnamed;

/**
 * Receives the outcome of a server request on the main thread.
 */
public interface ResultCallback {

    void onSuccess(String response);

    void onFailure(String response);
}
