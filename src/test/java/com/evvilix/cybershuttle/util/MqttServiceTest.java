/*
 * Runs MqttService under Robolectric against ShuttleServer's broker and checks subscribing,
 * receiving, publishing, reconnecting, restarting and the task-removed message. startService sets
 * the connection preferences, registers a MessageReceiver that adds "topic payload" strings to
 * received, starts the service and waits for app.mqttConnected. It then connects a separate Paho
 * client, bus, which publishes bus positions and collects the user's location topic into
 * published. Service work is queued with startService intents and only runs once Host.runServices
 * delivers them; stopService sends the stop action and disconnects bus after each test.
 */
package com.evvilix.cybershuttle.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;

import com.evvilix.cybershuttle.Host;
import com.evvilix.cybershuttle.VTShuttleApplication;
import com.evvilix.cybershuttle.servicedelegate.MqttServiceDelegate;

import unnamed.StringValidator;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** MqttService against the server stand-in's broker, driven by the intents the home screen sends. */
@RunWith(RobolectricTestRunner.class)
public class MqttServiceTest {

    // the buses' plain port; the app's port takes TLS
    private static final String BROKER = "tcp://127.0.0.1:1883";

    @Rule
    public final TestName name = new TestName();

    private VTShuttleApplication app;
    private MqttClient bus;
    // what the home screen's receiver gets, and what a user's location topic carries
    private final List<String> received = new ArrayList<>();
    /**
     * Paho's callback thread adds to published while waitFor reads it on the test thread, hence
     * the copy-on-write list; received is filled by the receiver, which runs as the main looper is
     * idled.
     */
    private final List<String> published = new CopyOnWriteArrayList<>();

    @Before
    public void startService() throws Exception {
        Host.startServer();
        app = (VTShuttleApplication) RuntimeEnvironment.getApplication();
        app.setStringPreference("MQTT_IP", "127.0.0.1");
        app.setStringPreference("MQTT_PORT", "8883");
        app.setStringPreference("TenantId", "T100");
        app.setStringPreference("deviceId", "mqtt-" + name.getMethodName());
        // The msisdn is 98450 followed by the absolute value of the name's hash mod 100000: a hash
        // of -1234567 gives 9845034567, and a hash of 42 gives only 9845042.
        app.setStringPreference("msisdn", "98450" + Math.abs(name.getMethodName().hashCode() % 100000));
        // registered as the home screen registers it
        MqttServiceDelegate.MessageReceiver receiver = new MqttServiceDelegate.MessageReceiver();
        receiver.setListener((topic, payload) -> received.add(topic + " " + new String(payload)));
        app.registerReceiver(receiver, new IntentFilter("com.vt.shutttle.services.mqtt.MSGRECVD"));
        // start only queues an intent; runServices delivers it, and the connection is then
        // awaited.
        MqttService.start(app);
        Host.runServices();
        assertTrue(Host.waitFor(() -> app.mqttConnected));
        // bus's client id differs from the service's id (deviceId plus "RS"), so bus never
        // displaces the service.
        bus = new MqttClient(BROKER, "mqtt-bus-" + name.getMethodName(), new MemoryPersistence());
        bus.connect();
        bus.subscribe("rsshuttleuser/locationUpdate/T100/" + app.getStringPreference("msisdn"), 2,
                (topic, message) -> published.add(topic + " " + new String(message.getPayload())));
    }

    @After
    public void stopService() throws Exception {
        app.startService(new Intent(app, MqttService.class).setAction("MqttService.STOP"));
        Host.runServices();
        bus.disconnect();
    }

    @Test
    public void subscribeReceiveUnsubscribeAndPublish() throws Exception {
        app.setStringPreference("subscribeTopic", "rsshuttle/T100/R9/#");
        MqttService.subscribe(app);
        // The alert is queued after the subscribe, and the runServices below delivers both in that
        // order.
        String alert = publishAlert("1");
        Host.runServices();
        // the publish runs after the subscribe on the service's worker thread
        assertTrue(Host.waitFor(() -> published.size() == 1));
        assertEquals("rsshuttleuser/locationUpdate/T100/" + app.getStringPreference("msisdn") + " " + alert,
                published.get(0));
        // Both positions match the R9 wildcard and arrive in the order they were published.
        bus.publish("rsshuttle/T100/R9/BUS901", "{\"latitude\":12.93,\"longitude\":77.62}".getBytes(), 1, false);
        bus.publish("rsshuttle/T100/R9/BUS902", "{\"latitude\":12.95,\"longitude\":77.64}".getBytes(), 1, false);
        assertTrue(Host.waitFor(() -> received.size() == 2));
        assertEquals("rsshuttle/T100/R9/BUS901 {\"latitude\":12.93,\"longitude\":77.62}", received.get(0));
        assertEquals("rsshuttle/T100/R9/BUS902 {\"latitude\":12.95,\"longitude\":77.64}", received.get(1));

        // another route chosen: the old topic unsubscribed, the new one subscribed
        app.setStringPreference("currentTopic", "rsshuttle/T100/R9/#");
        // The old topic is named in currentTopic and the new one in subscribeTopic before each
        // call.
        MqttService.unsubscribe(app);
        app.setStringPreference("subscribeTopic", "rsshuttle/T100/R8/#");
        MqttService.subscribe(app);
        publishAlert("3");
        Host.runServices();
        // The second alert's echo shows that the unsubscribe and subscribe queued before it have
        // already been handled.
        assertTrue(Host.waitFor(() -> published.size() == 2));
        bus.publish("rsshuttle/T100/R9/BUS901", "{\"latitude\":12.94,\"longitude\":77.63}".getBytes(), 1, false);
        bus.publish("rsshuttle/T100/R8/BUS801", "{\"latitude\":12.91,\"longitude\":77.61}".getBytes(), 1, false);
        assertTrue(Host.waitFor(() -> received.size() >= 3));
        assertEquals("rsshuttle/T100/R8/BUS801 {\"latitude\":12.91,\"longitude\":77.61}", received.get(2));
        // Exactly three entries means the R9 message sent after the unsubscribe never arrived.
        assertEquals(3, received.size());
    }

    @Test
    public void lostConnectionReconnectsToTheRoute() throws Exception {
        app.setStringPreference("routeName", "R7");
        app.setStringPreference("subscribeTopic", "rsshuttle/T100/R7/#");
        MqttService.subscribe(app);
        Host.runServices();
        // the broker drops the service's connection when another client takes its id
        MqttClient other = new MqttClient(BROKER, app.getStringPreference("deviceId") + "RS", new MemoryPersistence());
        other.connect();
        // the service connects again under its id, which drops the other client in turn
        assertTrue(Host.waitFor(() -> !other.isConnected() && app.mqttConnected));
        // routeName and subscribeTopic both name R7, and this message shows the reconnect restored
        // that subscription.
        bus.publish("rsshuttle/T100/R7/BUS701", "{\"latitude\":12.97,\"longitude\":77.59}".getBytes(), 1, false);
        assertTrue(Host.waitFor(() -> received.contains("rsshuttle/T100/R7/BUS701 {\"latitude\":12.97,\"longitude\":77.59}")));

        // lost again while the broker can't be reached: the 30 s retry connects, the route included
        app.setStringPreference("MQTT_PORT", "1");
        MqttClient third = new MqttClient(BROKER, app.getStringPreference("deviceId") + "RS", new MemoryPersistence());
        third.connect();
        // The log line shows that the service tried to connect on port 1 and failed.
        assertTrue(Host.waitFor(() -> ShadowLog.getLogsForTag("MqttService").stream().anyMatch(log -> log.msg.equals("un Successfull connection"))));
        // The port is set back before the clock moves 30 s, so the retry due then reaches the
        // broker.
        app.setStringPreference("MQTT_PORT", "8883");
        Host.idleFor(30000);
        assertTrue(Host.waitFor(() -> !third.isConnected() && app.mqttConnected));
        bus.publish("rsshuttle/T100/R7/BUS702", "{\"latitude\":12.96,\"longitude\":77.58}".getBytes(), 1, false);
        assertTrue(Host.waitFor(() -> received.contains("rsshuttle/T100/R7/BUS702 {\"latitude\":12.96,\"longitude\":77.58}")));
    }

    @Test
    public void destroyedServiceLeavesTheBrokerToTheNextOne() throws Exception {
        // the home screen's onDestroy stops the service; the app opened again starts a new one
        app.stopService(new Intent(app, MqttService.class));
        Host.runServices();
        // runServices turns the stop into destroy(), and the connected flag then drops.
        assertTrue(Host.waitFor(() -> !app.mqttConnected));
        // on a phone that gives no device id, started twice and subscribed at once, before it connects
        app.setStringPreference("deviceId", "");
        // Published retained, so the broker hands it to the new subscription even though it was
        // sent before the service existed.
        bus.publish("rsshuttle/T100/R6/BUS601", "{\"latitude\":12.92,\"longitude\":77.57}".getBytes(), 1, true);
        MqttService.start(app);
        MqttService.start(app);
        app.setStringPreference("subscribeTopic", "rsshuttle/T100/R6/#");
        MqttService.subscribe(app);
        Host.runServices();
        assertTrue(Host.waitFor(() -> received.contains("rsshuttle/T100/R6/BUS601 {\"latitude\":12.92,\"longitude\":77.57}")));
        assertTrue(app.mqttConnected);
        // Two starts leave only one connectivity receiver registered.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());
        // The empty deviceId has been replaced by one that StringValidator accepts.
        assertTrue(StringValidator.getInstance().isValid(app.getStringPreference("deviceId")));
    }

    @Test
    public void taskRemovedSendsTheLastPositionOnlyWhileTracking() throws Exception {
        app.setStringPreference("TrackId", "7734");
        // The instance created by startService; onTaskRemoved is called on it directly, without
        // runServices.
        MqttService mqttService = Host.service(MqttService.class);
        app.lastLocation = location(12.9716, 77.5946);
        // Not tracking: nothing is sent and trackingActive stays false.
        app.trackingActive = false;
        mqttService.onTaskRemoved(new Intent());
        // A position of 0, 0 while tracking still clears trackingActive.
        app.lastLocation = location(0, 0);
        app.trackingActive = true;
        mqttService.onTaskRemoved(new Intent());
        assertFalse(app.trackingActive);
        app.lastLocation = location(12.9716, 77.5946);
        app.trackingActive = true;
        mqttService.onTaskRemoved(new Intent());
        assertFalse(app.trackingActive);

        // sent in order, so only the last call's message can come
        assertTrue(Host.waitFor(() -> published.size() >= 1));
        // After the first arrival, 300 ms more lets any further message come before the count is
        // checked.
        Thread.sleep(300);
        assertEquals(1, published.size());
        // The payload starts after the first space, following the topic.
        JSONObject sent = new JSONObject(published.get(0).substring(published.get(0).indexOf(' ') + 1));
        assertEquals("4", sent.getString("alerttype"));
        assertEquals("7734", sent.getString("trackId"));
        assertEquals(app.getStringPreference("msisdn"), sent.getString("msisdn"));
        assertEquals(12.9716, sent.getDouble("latitude"), 1e-9);
        assertEquals(77.5946, sent.getDouble("longitude"), 1e-9);
        // The accuracy of 8.6 arrives as "8", cut to a whole number.
        assertEquals("8", sent.getString("accuracy"));
        assertEquals("T100", sent.getString("tenantId"));
    }

    /** Sends the alert JSON as the home screen's publishMessage does; returns it. */
    private String publishAlert(String alertType) throws Exception {
        // The exact JSON string is returned, so the echo on the location topic can be compared
        // with it character for character.
        String json = new JSONObject().put("msisdn", app.getStringPreference("msisdn")).put("trackId", "")
                .put("alerttype", alertType).put("clientTime", String.valueOf(System.currentTimeMillis()))
                .put("latitude", 12.9352).put("longitude", 77.6245).put("accuracy", "5").put("tenantId", "T100")
                .toString();
        // Only queued here; a later runServices delivers it to the service.
        app.startService(new Intent(app, MqttService.class).setAction("com.evvilix.mqttpublish").putExtra("message", json));
        return json;
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // All test locations carry an accuracy of 8.6, which
        // taskRemovedSendsTheLastPositionOnlyWhileTracking expects to be sent as "8".
        location.setAccuracy(8.6f);
        return location;
    }
}
