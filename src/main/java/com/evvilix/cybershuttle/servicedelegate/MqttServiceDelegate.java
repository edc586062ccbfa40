/*
 * Bridges a broadcast to an on-screen callback. MessageReceiver is registered for the message
 * broadcast, and each onReceive reads the topic and payload extras and calls the current
 * MessageListener, so whoever sets the listener decides where messages go.
 */
package com.evvilix.cybershuttle.servicedelegate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the messages that MqttService rebroadcasts to a listener on the screen.
 */
public class MqttServiceDelegate {

    public interface MessageListener {
        void onMessageReceived(String topic, byte[] payload);
    }

    /**
     * Receives MqttService's "com.vt.shutttle.services.mqtt.MSGRECVD" broadcast and passes its
     * topic and payload to the listener.
     */
    public static class MessageReceiver extends BroadcastReceiver {

        private MessageListener listener;

        public void setListener(MessageListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // With no listener set, the broadcast is dropped, not queued.
            if (listener != null) {
                listener.onMessageReceived(intent.getStringExtra("com.vt.shutttle.services.mqtt.MSGRECVD_TOPIC"),
                        intent.getByteArrayExtra("com.vt.shutttle.services.mqtt.MSGRECVD_MSG"));
            }
        }
    }
}
