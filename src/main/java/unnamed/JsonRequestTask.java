/*
 * Runs a form request off the main thread and reports on the main thread. doInBackground checks
 * connectivity, sendForm encodes the parameters, and request performs the HTTP exchange. Any
 * exception is kept as failure text and null is returned. onPostExecute calls deliver, which picks
 * onSuccess or onFailure. ImageDownloadTask and ProfileUpdateTask reuse these static helpers.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the given parameters form-encoded to a server URL (http or https, by the URL) and hands
 * the response body to the callback on the main thread. Callers set the callback after execute;
 * the result goes to whichever callback is set when the request ends.
 */
public class JsonRequestTask extends AsyncTask<HashMap<String, String>, Void, String> {

    private final Context context;
    private final String url;
    private final String requestType;
    private ResultCallback callback;
    private String failure;

    public JsonRequestTask(Context context, String url, String requestType, ResultCallback callback) {
        this.context = context.getApplicationContext();
        this.url = url;
        this.requestType = requestType;
        this.callback = callback;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(HashMap<String, String>... params) {
        try {
            checkNetwork(context);
            // Only the first map passed to execute is sent.
            return sendForm(url, requestType, params[0]);
        } catch (Exception e) {
            e.printStackTrace();
            failure = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        deliver(callback, response, failure);
    }

    static void checkNetwork(Context context) throws IOException {
        // Throws before any connection is opened when NetworkMonitor reports none; the message
        // becomes the failure text.
        if (!NetworkMonitor.getInstance().isNetworkConnected(context)) {
            throw new IOException("No internet connection");
        }
    }

    /**
     * Sends the parameters form-encoded in UTF-8; a null value is sent empty.
     */
    static String sendForm(String url, String requestType, Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            String value = param.getValue() == null ? "" : param.getValue();
            // Example: {"a": "x y", "b": null} becomes "a=x+y&b=", with pairs in the map's
            // iteration order.
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        return new String(request(url, requestType, form.toString().getBytes("UTF-8")), "UTF-8");
    }

    /**
     * Returns the body of an HTTP 200 answer; any other status or an empty body throws.
     */
    static byte[] request(String url, String requestType, byte[] formBody) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Waits up to 15 s to connect and 30 s between reads before throwing.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(requestType);
            if (formBody != null) {
                // Output is enabled only when there is a body, so a GET with no form writes
                // nothing.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(formBody);
                out.close();
            }
            int status = connection.getResponseCode();
            // Any status but 200, even another 2xx, throws with the status and URL.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            byte[] bytes = readAll(connection.getInputStream());
            if (bytes.length == 0) {
                throw new IOException("Empty response from " + url);
            }
            return bytes;
        } finally {
            // Disconnects on success and on every thrown error.
            connection.disconnect();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        GrowableByteStream bytes = new GrowableByteStream();
        byte[] buffer = new byte[4096];
        // Copies 4 KB at a time until the end of the stream, then closes the stream.
        for (int read; (read = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, read);
        }
        in.close();
        return bytes.toByteArray();
    }

    static void deliver(ResultCallback callback, String response, String failure) {
        if (callback == null) {
            return;
        }
        // request throws on an empty body, so a null response always means failure; with no
        // callback the result is dropped.
        if (response != null) {
            callback.onSuccess(response);
        } else {
            callback.onFailure(failure);
        }
    }
}
