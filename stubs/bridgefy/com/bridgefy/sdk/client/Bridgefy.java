// Stand-in for the Bridgefy SDK (no registry serves it): its registration server, a licence check,
// refuses every key, and the mesh radio is simulated in this process, driven by the host.
package com.bridgefy.sdk.client;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bridgefy.sdk.framework.exceptions.MessageException;

import java.util.HashMap;
import java.util.Map;

public class Bridgefy {
    private static MessageListener messageListener;
    private static StateListener stateListener;
    private static final Map<String, Device> devicesInRange = new HashMap<>();
    private static Message lastSent;

    /**
     * The licence server's stand-in: no key is ever accepted.
     */
    public static void initialize(Context context, String apiKey, RegistrationListener listener) {
        listener.onRegistrationFailed(-1, "Registration refused: the key could not be verified.");
    }

    public static void start(MessageListener messageListener, StateListener stateListener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            stateListener.onStartError("Bluetooth is not available or turned off.", 1);
            return;
        }
        Bridgefy.messageListener = messageListener;
        Bridgefy.stateListener = stateListener;
        stateListener.onStarted();
    }

    public static void stop() {
        if (stateListener != null) {
            stateListener.onStopped();
        }
        messageListener = null;
        stateListener = null;
        devicesInRange.clear();
    }

    /**
     * Returns the packet id at once; the outcome is reported later on the main looper.
     */
    public static String sendMessage(final Message message) {
        lastSent = message;
        final boolean inRange = devicesInRange.containsKey(message.getReceiverId());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (messageListener == null) {
                    return;
                }
                if (inRange || message.getReceiverId() == null) {
                    messageListener.onMessageSent(message);
                } else {
                    messageListener.onMessageFailed(message,
                            new MessageException("Receiver " + message.getReceiverId() + " is not in range."));
                }
            }
        });
        return message.getUuid();
    }

    public static String sendBroadcastMessage(HashMap<String, Object> content) {
        return sendMessage(new Message.Builder().setContent(content).build());
    }

    // The radio's side, driven by the host in place of other devices.

    public static Message lastSent() {
        return lastSent;
    }

    public static void deviceInRange(String userId) {
        Device device = new Device(userId);
        devicesInRange.put(userId, device);
        stateListener.onDeviceConnected(device, new Session());
    }

    public static void deviceOutOfRange(String userId) {
        stateListener.onDeviceLost(devicesInRange.remove(userId));
    }

    public static void receive(String senderId, HashMap<String, Object> content, boolean broadcast) {
        Message message = new Message(content, null, senderId);
        if (broadcast) {
            messageListener.onBroadcastMessageReceived(message);
        } else {
            messageListener.onMessageReceived(message);
        }
    }
}
