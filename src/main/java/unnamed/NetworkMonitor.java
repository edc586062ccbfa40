/*
 * Lazily created singleton around Android connectivity: it registers and unregisters a
 * BroadcastReceiver for CONNECTIVITY_ACTION and reports whether the active network is connected. A
 * receiver registered here should be unregistered through unregisterConnectivityReceiver with the
 * same context.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkMonitor {

    private static NetworkMonitor instance;

    public static NetworkMonitor getInstance() {
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor();
                }
            }
        }

        return instance;
    }

    public void registerConnectivityReceiver(Context context, BroadcastReceiver receiver) {
        // A null context or receiver makes registration a silent no-op.
        if (receiver != null && context != null) {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(receiver, intentFilter);
        }
    }


    public boolean isNetworkConnected(Context context) {
        Boolean status = false;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // With no active network the info is null and the result stays false; any exception,
            // such as one from a null context, is printed and also yields false.
            if (networkInfo != null) {
                status = networkInfo.isConnected();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return status;
    }

    public void unregisterConnectivityReceiver(Context context, BroadcastReceiver receiver) {
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is printed and swallowed here.
            context.unregisterReceiver(receiver);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }
}
