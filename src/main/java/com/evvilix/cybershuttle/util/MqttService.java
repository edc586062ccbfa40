/*
 * Keeps one MQTT client connection to an ssl broker for this started service and drives it through
 * intent actions: start connects, publish sends a JSON location payload, subscribe and unsubscribe
 * change topics, and stop disconnects. Every blocking client call runs on a single worker
 * HandlerThread in posting order, so a subscribe or publish posted after a connect sees that
 * connect's outcome. A main-thread handler repeats reconnect attempts every 30 seconds after the
 * connection is lost. The client reference, the started flag and the application's mqttConnected
 * flag are shared across these threads: a non-null client means a connect is pending or live, and
 * started means the connect succeeded. Incoming messages are rebroadcast as package-local intents,
 * and the broker host and port are read from preferences on every connect.
 */
package com.evvilix.cybershuttle.util;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evvilix.cybershuttle.VTShuttleApplication;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.LocationHelper;
import unnamed.StringValidator;
import unnamed.NetworkMonitor;
import unnamed.PreferenceStore;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttService extends Service implements MqttCallback {
    // set on the main thread and on the worker thread, read on both
    private volatile MqttClient mqttClient;
    /**
     * Bound to the looper of the thread started in onCreate, which quits only in onDestroy;
     * posting here serialises connect, subscribe, publish and disconnect in FIFO order.
     */
    private Handler workerHandler;
    /**
     * Re-read from preferences on every connect; if the stored port fails to parse, brokerPort
     * keeps its previous value, which starts at 0.
     */
    private String brokerIp;
    private int brokerPort;
    /**
     * Built once in onCreate from the persisted device id, so the same install keeps presenting
     * the same client id to the broker across service restarts.
     */
    private String clientId;

    // Persistence for messages
    private MqttDefaultFilePersistence dataStore;

    /**
     * Created only when building the file persistence throws; both connect paths choose whichever
     * of the two stores is non-null.
     */
    private MemoryPersistence memStore;

    /**
     * One options object shared by every connect and reconnect, set up once in onCreate.
     */
    private MqttConnectOptions connectOptions;

    /**
     * Set true only on the worker after connect returns; reset on a failed connect, on connection
     * loss and on stop.
     */
    private volatile boolean started = false;

    VTShuttleApplication app;

    private ConnectivityManager connectivityManager;

    /**
     * Refreshed from preferences at each onStartCommand; connectAndSubscribe subscribes to a route
     * topic only when this is non-null.
     */
    String routeName = null;

    /**
     * Registered in startConnection and unregistered in stopConnection; when a network comes up
     * while no client object exists at all, it triggers reconnect, which also restores the route
     * subscription.
     */
    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (NetworkMonitor.getInstance().isNetworkConnected(context)) {
                    if (mqttClient == null) {
                        reconnect();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                app.reportException(e);
            }
        }
    };
    /**
     * Created during construction of the service, so it posts to the main looper and the retry
     * runnable runs on the main thread.
     */
    private Handler mainHandler = new Handler();

    boolean connecting = false;

    boolean retryEnabled = true;

    // Retries the connection every 30 seconds until the client is connected
    Runnable reconnectRunnable = new Runnable() {
        // A fixed 30 000 ms wait between attempts, with no backoff.
        long retryDelay = 30000L;

        @Override
        public void run() {
            try {
                connecting = true;
                // A live client at the start of a run ends the loop: pending repeats are removed
                // and this run does not repost itself.
                if (mqttClient != null && mqttClient.isConnected()) {
                    Log.d("MqttService", "Connection Successfull");
                    if (reconnectRunnable != null) {
                        mainHandler.removeCallbacks(reconnectRunnable);
                        connecting = false;
                    }
                } else {
                    if (isNetworkConnected()) {
                        // reconnect only creates the client and posts the connect to the worker,
                        // so the check just after it reads the client's state at that moment; the
                        // next run 30 seconds later checks again.
                        reconnect();
                        if (mqttClient != null && mqttClient.isConnected()) {
                            Log.d("MqttService", "Connection Successfull");
                            if (reconnectRunnable != null) {
                                mainHandler.removeCallbacks(reconnectRunnable);
                                connecting = false;
                            }
                        } else {
                            Log.d("MqttService", "Re-Connect Failed");
                        }
                    } else {
                        Log.d("MqttService", "Re-Connect - No Internet connection");
                    }
                    // Every run that did not find a connected client at its start schedules the
                    // next run 30 seconds later.
                    mainHandler.postDelayed(reconnectRunnable, retryDelay);
                }
            } catch (Exception e) {
                e.printStackTrace();
                app.reportException(e);
                connecting = false;
            }
        }
    };

    /**
     * Repeated calls reach the same service instance; startConnection ignores a start while a
     * client already exists.
     */
    public static void start(Context context) {
        Intent i = new Intent(context, MqttService.class);
        i.setAction("MqttService.START");
        context.startService(i);
    }

    /**
     * The topic is not passed in the intent; onStartCommand unsubscribes from the stored
     * currentTopic preference.
     */
    public static void unsubscribe(Context context) {
        Intent i = new Intent(context, MqttService.class);
        i.setAction("MqttService.UNSUBSCRIBE");
        context.startService(i);
    }

    /**
     * Uses the action string matched in onStartCommand, which subscribes to the stored
     * subscribeTopic preference.
     */
    public static void subscribe(Context context) {
        Intent i = new Intent(context, MqttService.class);
        i.setAction("com.evvilix.mqttsubscribe");
        context.startService(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        app = (VTShuttleApplication) getApplication();

        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

        // The ternary below makes the hardware id read depend on the API level: on API 23 and up
        // it runs only if READ_PHONE_STATE is granted and no id is stored, and without that
        // permission the condition is false and the random fallback supplies the id; below 23 it
        // runs whenever no valid id is stored.
        String deviceId = app.getStringPreference("deviceId");

        // Read the device id when none is stored yet (needs the phone permission on API 23+)
        if ((!StringValidator.getInstance().isValid(deviceId) && Build.VERSION.SDK_INT >= 23)
                ? (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                        && !StringValidator.getInstance().isValid(app.getStringPreference("deviceId"))
                : !StringValidator.getInstance().isValid(deviceId)) {
            deviceId = telephonyManager.getDeviceId();
            app.setStringPreference("deviceId", deviceId);
        }
        // With no device id this install keeps a random one, so no two phones share a client id
        if (!StringValidator.getInstance().isValid(deviceId)) {
            // Long.toHexString prints negative values as two's complement, so the id is at most 16
            // hex digits; it is stored so later service creations reuse it instead of making a new
            // one.
            deviceId = Long.toHexString(new SecureRandom().nextLong());
            app.setStringPreference("deviceId", deviceId);
        }

        app.mqttConnected = false;


        // For a stored id "abc123" the client id becomes "abc123RS".
        clientId = deviceId + "RS";


        // The worker thread outlives individual connections; it is created once per service
        // instance and quits only in onDestroy.
        HandlerThread thread = new HandlerThread("MqttService["
                + "MqttService" + "]");
        thread.start();
        workerHandler = new Handler(thread.getLooper());

        // File persistence under the app cache directory; if its constructor throws, messages are
        // kept in memory instead.
        try {
            // Do we have a storage area
            dataStore = new MqttDefaultFilePersistence(getCacheDir().getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
            dataStore = null;
            // will use memory store
            memStore = new MemoryPersistence();
        }
        connectOptions = new MqttConnectOptions();
        // A clean session means the broker keeps no subscriptions between connects, so each new
        // connection has to subscribe again: connectAndSubscribe restores the route topic, while
        // connect restores nothing.
        connectOptions.setCleanSession(true);
        int keepAlive = 60;
        // The keep-alive is 60 seconds; when the broker stops answering, Paho reports it through
        // connectionLost.
        connectOptions.setKeepAliveInterval(keepAlive);

        // Used only by isNetworkConnected.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        try {
            Log.d("MqttService", "onStartCommand try block");
            String action = null;
            if (intent != null) {
                action = intent.getAction();
            }

            // These preferences are read on every intent, before the action is dispatched, so each
            // action sees the values current at delivery.
            routeName = PreferenceStore.getInstance().getString(app, "rs_shuttle_users", "routeName");

            String msisdnFromPref = PreferenceStore.getInstance().getString(app, "rs_shuttle_users", "msisdn");

            String currentTopicFromPref = PreferenceStore.getInstance().getString(app, "rs_shuttle_users", "currentTopic");

            String subscribeTopic = PreferenceStore.getInstance().getString(app, "rs_shuttle_users", "subscribeTopic");

            Log.i("MqttService", "Received action of " + action);
            // A null intent, as the system passes when it restarts a sticky service, only logs
            // here.
            if (action == null) {
                Log.i("MqttService",
                        "Starting service with no action");

            } else {

                // Unknown action strings match no case and are ignored.
                switch (action) {
                    case "MqttService.START":
                        Log.i("MqttService", "Received ACTION_START");
                        startConnection();
                        break;
                    case "MqttService.STOP":
                        stopConnection();
                        break;
                    case "MqttService.RECONNECT":
                        // reconnect does nothing itself while a client object exists, so this only
                        // helps after a loss or a failed connect.
                        if (isNetworkConnected()) {
                            reconnect();
                        }
                        break;
                    case "MqttService.UNSUBSCRIBE":

                        Log.d("ACTION_UNSUBSCRIBE", "ACTION_UNSUBSCRIBE" + currentTopicFromPref);
                        // If no client exists, unsubscribeTopic does nothing and the stored topic
                        // stays subscribed on the broker.
                        unsubscribeTopic(currentTopicFromPref);

                        break;
                    case "com.evvilix.mqttpublish":

                        //rsshuttleuser/locationUpdate/{tenantId}/{msisdn}

                        String jsonPayload = intent.getStringExtra("message");
                        // the tenant travels in the message: a logout clears the preferences
                        // before this intent is handled
                        String tenantId = new JSONObject(jsonPayload).optString("tenantId");


                        // A missing or malformed message makes the JSONObject constructor throw;
                        // the outer catch reports it and nothing is published.
                        Log.d("ACTIONmessage", "Mqtt message" + jsonPayload);
                        try {
                            // For tenant "t1" and msisdn "m1" the topic is
                            // "rsshuttleuser/locationUpdate/t1/m1"; QoS 2 and the retained flag
                            // make the broker keep this last location for later subscribers.
                            publish("rsshuttleuser/locationUpdate/" + tenantId + "/" + msisdnFromPref, jsonPayload, 2, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "com.evvilix.mqttsubscribe":

                        Log.d("ACTION_SUBSCRIBE", "Mqtt ACTION_SUBSCRIBE" + subscribeTopic);

                        // subscribeTopic only posts the work; the subscription happens on the
                        // worker once any pending connect has finished.
                        subscribeTopic(subscribeTopic);

                        break;

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }


        // START_STICKY asks the system to recreate the service after it is killed, which arrives
        // here with a null intent.
        return Service.START_STICKY;
    }

    // Checks if we have a network connection
    private boolean isNetworkConnected() {
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // disconnected.
        NetworkInfo activeNetInfo = connectivityManager
                .getActiveNetworkInfo();
        if (activeNetInfo == null) {
            return false;
        }
        return activeNetInfo.isConnected();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the task is swiped away during tracking, one last location goes out with alert type
        // "4" and the current time, and tracking is then marked inactive even if nothing could be
        // sent.
        super.onTaskRemoved(rootIntent);
        try {
            if (app.trackingActive) {
                if (LocationHelper.getInstance().isValidLocation(app.lastLocation)
                        && NetworkMonitor.getInstance().isNetworkConnected(this)) {
                    // The accuracy is cast to int before formatting, so 12.7 metres is sent as
                    // "12".
                    sendLocation(app.lastLocation.getLatitude(),
                            app.lastLocation.getLongitude(),
                            String.valueOf((int) app.lastLocation.getAccuracy()),
                            "4",
                            String.valueOf(new Date().getTime()),
                            PreferenceStore.getInstance().getString(app, "rs_shuttle_users", "TrackId"));
                }
                app.trackingActive = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    // Called when the connection to the server is lost
    @Override
    public void connectionLost(Throwable cause) {
        // Called by Paho on its own thread; the client is discarded and replaced rather than
        // reused.
        try {
            try {
                // A failing close is only printed, so the reset below still runs.
                mqttClient.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clearing the client and the started flag is what lets the guard in reconnect pass.
            mqttClient = null;
            started = false;
            app.mqttConnected = false;

            if (isNetworkConnected()) {
                // An immediate attempt when a network is up; being a reconnect, it also restores
                // the route subscription that the clean session dropped.
                reconnect();
            }
            // The retry loop is scheduled even after an immediate attempt, and it stops itself
            // once it finds the client connected.
            mainHandler.postDelayed(reconnectRunnable, 30000L);
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * Synchronized with reconnect and stopConnection so two start paths cannot each create a
     * client; a plain connect subscribes to nothing.
     */
    private synchronized void startConnection() {
        if (started || mqttClient != null) {
            // Already running or connecting, ignore
            Log.i("MqttService",
                    "Attempt to start while already started");
            return;
        }

        connect();

        // register for network, so we can reconnect if it matters
        NetworkMonitor.getInstance().registerConnectivityReceiver(getApplicationContext(), connectivityReceiver);
    }

    // Reconnect to server
    private synchronized void reconnect() {
        // Are we already connected ?
        if (started || mqttClient != null) {
            // Either flag means a connect is live or pending, and creating a second client would
            // replace it.
            return;
        }
        connectAndSubscribe();
    }

    /**
     * Publishes on the calling thread rather than through the worker, with QoS 2 and retained; any
     * error, including one from a missing client, is caught and reported here.
     */
    private void sendLocation(double latitude, double longitude,
                              String strAccuracy, String pingMsgType, String sentTime, String trackId){

        String msisdn = "";
        try {
            msisdn = PreferenceStore.getInstance().getString(app, "rs_shuttle_users", "msisdn");
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }

        try {
                // A blank msisdn sends nothing, because the topic and payload both depend on it.
                if(!msisdn.toString().trim().isEmpty()){
                    mqttClient.getTopic("rsshuttleuser/locationUpdate/" + app.getStringPreference("TenantId") + "/" + msisdn)
                            .publish(buildLocationPayload(msisdn, trackId, sentTime, latitude, longitude, strAccuracy, pingMsgType).getBytes(), 2, true);
                }

        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    /**
     * Builds the location JSON; latitude and longitude are JSON numbers, accuracy and the
     * remaining fields are strings, and the tenant is read from preferences here, unlike the
     * publish intent which carries it in the message.
     */
    private String buildLocationPayload(String msisdnFromPref
            , String trackId
            , String sentTime
            , double latitude
            , double longitude
            , String strAccuracy
            , String pingMsgType) {

        JSONObject jsonObject = new JSONObject();
        String tenantId = app.getStringPreference("TenantId");
        try {
            jsonObject.put("msisdn", msisdnFromPref);
            jsonObject.put("trackId", trackId);
            jsonObject.put("alerttype", pingMsgType);
            jsonObject.put("clientTime", sentTime);
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("accuracy", strAccuracy);
            jsonObject.put("tenantId", tenantId);
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
        return jsonObject.toString();
    }

    /**
     * The disconnect is posted to the worker so it runs after any queued connect or publish; the
     * fields are cleared there, while the receiver is unregistered at once on this thread.
     */
    private synchronized void stopConnection() {
        try {
            if (!started && mqttClient == null) {
                // No action if stopped
                Log.i("MqttService",
                        "Attemtpign to stop connection that isn't running");
                // With neither a client nor the started flag set, the receiver is left registered.
                return;
            }

            if (mqttClient != null) {
                workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mqttClient.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mqttClient = null;
                        started = false;
                        app.mqttConnected = false;
                    }
                });
            }

            NetworkMonitor.getInstance().unregisterConnectivityReceiver(getApplicationContext(), connectivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }

    }

    /**
     * Same steps as connect, plus a subscription to the route topic once connected; for tenant
     * "t1" and route "r5" the filter is "rsshuttle/t1/r5/#", whose # wildcard matches every
     * subtopic, at QoS 2.
     */
    private synchronized void connectAndSubscribe() {
        try {
            brokerPort = Integer.parseInt(PreferenceStore.getInstance().getString(app, "rs_shuttle_users", "MQTT_PORT"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            app.reportException(e);
        }

        try {
            brokerIp = PreferenceStore.getInstance().getString(app, "rs_shuttle_users", "MQTT_IP");
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
        String url = String.format(Locale.US, "ssl://%s:%d",
                brokerIp, brokerPort);
        Log.i("MqttService", "Connecting with URL: " + url);
        try {
            if (dataStore != null) {
                Log.i("MqttService",
                        "Connecting with DataStore");
                // The client object is created on the calling thread, so the guards in
                // startConnection and reconnect see it right away, before the posted connect has
                // run.
                mqttClient = new MqttClient(url,
                        clientId, dataStore);
            } else {
                Log.i("MqttService",
                        "Connecting with MemStore");
                mqttClient = new MqttClient(url,
                        clientId, memStore);
            }
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }

        // connect blocks until the broker answers, so it runs on the worker rather than on the
        // main thread.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    mqttClient.connect(connectOptions);
                    if (routeName != null) {
                        mqttClient.subscribe("rsshuttle/" + app.getStringPreference("TenantId") + "/" + routeName + "/#", 2);
                    }
                    // The callback is set only after connect and subscribe succeed; a failed
                    // attempt never receives connectionLost.
                    mqttClient.setCallback(MqttService.this);
                    started = true; // once connect success
                    app.mqttConnected = true;
                    Log.i("MqttService",
                            "Successfully connected and subscribed ");
                } catch (Exception e) {
                    e.printStackTrace();
                    app.reportException(e);
                    Log.i("MqttService", "un Successfull connection");
                    // Resetting both flags on failure lets the next reconnect or start pass its
                    // guard.
                    started = false;
                    app.mqttConnected = false;
                    mqttClient = null;
                }
            }
        });
    }


    /**
     * Used by startConnection; unlike connectAndSubscribe it subscribes to nothing, so topics are
     * added only through subscribeTopic.
     */
    private synchronized void connect() {
        try {
            brokerPort = Integer.parseInt(PreferenceStore.getInstance().getString(app, "rs_shuttle_users", "MQTT_PORT"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            app.reportException(e);
        }

        try {
            brokerIp = PreferenceStore.getInstance().getString(app, "rs_shuttle_users", "MQTT_IP");
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
        String url = String.format(Locale.US, "ssl://%s:%d",
                brokerIp, brokerPort);
        Log.i("MqttService", "Connecting with URL: " + url);
        try {
            if (dataStore != null) {
                Log.i("MqttService",
                        "Connecting with DataStore");
                mqttClient = new MqttClient(url,
                        clientId, dataStore);
            } else {
                Log.i("MqttService",
                        "Connecting with MemStore");
                mqttClient = new MqttClient(url,
                        clientId, memStore);
            }
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }

        workerHandler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    mqttClient.connect(connectOptions);
                    mqttClient.setCallback(MqttService.this);
                    started = true; // once connect success
                    app.mqttConnected = true;
                    Log.i("MqttService",
                            "Successfully connected and subscribed ");
                } catch (Exception e) {
                    e.printStackTrace();
                    app.reportException(e);
                    Log.i("MqttService", "un Successfull connection");
                    started = false;
                    app.mqttConnected = false;
                    mqttClient = null;
                }
            }
        });
    }

    // Called when there is a message received from MQTT Server
    @Override
    public void messageArrived(final String topic, final MqttMessage message) {
        try {
            // Broadcast the message
            broadcastMessage(topic, message.getPayload());
        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    // Called when a delivery completes; nothing to do
    @Override
    public void deliveryComplete(IMqttDeliveryToken deliveryToken) {
    }

    // Helper method that broadcast the received message
    // to every subscriber
    private void broadcastMessage(String topic, byte[] payload) {
        try {
            // Broadcast to listeners the received message

            Intent intent = new Intent();
            // setPackage limits delivery to receivers in this app; the topic goes as a String
            // extra and the payload as a byte array.
            intent.setAction("com.vt.shutttle.services.mqtt.MSGRECVD");
            intent.setPackage(getPackageName());
            intent.putExtra("com.vt.shutttle.services.mqtt.MSGRECVD_TOPIC", topic);
            intent.putExtra("com.vt.shutttle.services.mqtt.MSGRECVD_MSG",
                    payload);
            sendBroadcast(intent);

            String strPayload = new String(payload);


        } catch (Exception e) {
            e.printStackTrace();
            app.reportException(e);
        }
    }

    public void unsubscribeTopic(final String topic) {
        // With no client this is a no-op; otherwise the unsubscribe runs on the worker after any
        // pending connect.
        if (mqttClient != null) {
            try {
                workerHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            mqttClient.unsubscribe(topic);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                app.reportException(e);
            }
        }
    }

    public void subscribeTopic(final String topic) {
        if (mqttClient != null) {
            try {
                // the worker runs a pending connect first, so started tells its outcome here
                workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (started) {
                                // A topic posted while the connect has failed or is still
                                // unconnected is dropped, with no later retry.
                                mqttClient.subscribe(topic, 2);
                                Log.d("MqttService", "Subscribed Topic Name: " + topic);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                app.reportException(e);
            }
        }
    }

    /**
     * Runs on the worker after any pending connect; the message is encoded with the platform
     * default charset, and publish errors are only printed, not reported to the application.
     */
    public void publish(final String topic, final String message, final int qos, final boolean retained) {
        if (mqttClient != null) {
            try {
                workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            mqttClient.getTopic(topic).publish(message.getBytes(), qos, retained);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                app.reportException(e);
            }
        }
    }

    // The system destroys the service after stopService: the retry, the connection and the worker end with it
    @Override
    public void onDestroy() {
        // The retry is cancelled first so it cannot recreate a client once stop has run;
        // quitSafely still runs the tasks already queued on the worker, including the disconnect
        // that stopConnection just posted.
        mainHandler.removeCallbacks(reconnectRunnable);
        stopConnection();
        workerHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service; it is driven only through
        // startService intents.
        return null;
    }
}
