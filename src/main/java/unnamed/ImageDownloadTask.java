/*
 * Fetches urls[0] off the main thread with JsonRequestTask's network check and GET request, and
 * encodes the body as Base64 with line breaks. Any exception becomes failure text, and
 * onPostExecute passes either outcome to the callback through JsonRequestTask.deliver.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

/**
 * Downloads an image and hands its bytes to the callback as Base64 text, on the main thread.
 */
public class ImageDownloadTask extends AsyncTask<String, Void, String> {

    private final Context context;
    private ResultCallback callback;
    private String failure;

    public ImageDownloadTask(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            JsonRequestTask.checkNetwork(context);
            // A null form body means no request body is written.
            return Base64.encodeToString(JsonRequestTask.request(urls[0], "GET", null), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            failure = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String imageData) {
        JsonRequestTask.deliver(callback, imageData, failure);
    }
}
