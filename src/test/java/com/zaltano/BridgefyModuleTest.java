/*
 * Robolectric tests for the mesh native module, driven through JsHost, which records emitted
 * events and turns promises and callbacks into answers. Each test sets bluetooth or location
 * through shadows, calls a module method, and reads the outcome from the answers or from the last
 * event of a name. Work posted to the main looper is only seen after idle(), and stopRadio calls
 * Bridgefy.stop after every test.
 */
package com.zaltano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.bridgefy.sdk.client.Bridgefy;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BridgefyModuleTest {
    /**
     * Each test instance gets a fresh host, so event counts start at zero.
     */
    private final JsHost host = new JsHost();
    private final BridgefyModule bridgefy = host.getNativeModule(BridgefyModule.class);
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void stopRadio() {
        Bridgefy.stop();
    }

    private static void idle() {
        // Runs the tasks queued on the paused main looper, such as broadcast receivers and posted
        // send outcomes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    @Test
    public void checkBluetoothTellsWhetherItIsOn() {
        // Both adapter states must report exists true and isEnabled equal to the state that was
        // set.
        for (boolean on : new boolean[]{true, false}) {
            setBluetooth(on);
            JsHost.JsPromise promise = new JsHost.JsPromise();
            bridgefy.checkBluetooth(promise);
            assertTrue(promise.resolved.map().getBoolean("exists"));
            assertEquals(on, promise.resolved.map().getBoolean("isEnabled"));
        }
    }

    @Test
    public void enableBluetoothResolvesAtOnceOrFromThePrompt() {
        setBluetooth(true);
        JsHost.JsPromise on = new JsHost.JsPromise();
        bridgefy.enableBluetooth(on);
        assertTrue(on.resolved.map().getBoolean("enabled"));

        setBluetooth(false);
        // A resumed activity is made current so the enable request can be started for result on
        // it.
        Activity activity = host.resume();
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            JsHost.JsPromise promise = new JsHost.JsPromise();
            bridgefy.enableBluetooth(promise);
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                    shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
            // The promise stays open until the activity result arrives; the result delivered under
            // request code 15001 then settles it, with enabled true only for RESULT_OK.
            assertEquals(0, promise.resolved.calls);
            host.onActivityResult(activity, 15001, result, null);
            assertEquals(result == Activity.RESULT_OK, promise.resolved.map().getBoolean("enabled"));
        }

        // With bluetooth marked unsupported there is no default adapter, and the promise resolves
        // with enabled false at once.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        JsHost.JsPromise noAdapter = new JsHost.JsPromise();
        bridgefy.enableBluetooth(noAdapter);
        assertFalse(noAdapter.resolved.map().getBoolean("enabled"));
    }

    @Test
    public void enableLocationFallsBackToTheProviders() throws InterruptedException {
        host.resume();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (boolean on : new boolean[]{true, false}) {
            // GPS is always off here, so enabled can only follow the network provider; await is
            // used because the answer may come from another thread, and it gives up after 400
            // rounds of 25 ms.
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
            JsHost.JsPromise promise = new JsHost.JsPromise().await(bridgefy::enableLocation);
            assertEquals(on, promise.resolved.map().getBoolean("enabled"));
        }
    }

    @Test
    public void initIsRefusedByTheLicenceServer() {
        JsHost.JsPromise promise = new JsHost.JsPromise();
        bridgefy.init("any key", false, promise);
        // The promise is rejected and never resolved, with code INIT_ERROR and a message
        // mentioning the refusal.
        assertEquals(0, promise.resolved.calls);
        assertEquals("INIT_ERROR", promise.rejected.map().getString("code"));
        assertTrue(promise.rejected.map().getString("message").contains("refused"));
    }

    @Test
    public void startReportsTheMeshBluetoothAndLocationUntilStop() {
        setBluetooth(false);
        // Starting with bluetooth off emits exactly one onError; stop is called before the second
        // start.
        bridgefy.start();
        assertEquals(1, host.count("onError"));
        bridgefy.stop();

        setBluetooth(true);
        bridgefy.start();
        // With bluetooth on, start reports onEvent code 1, and a peer coming into or going out of
        // range surfaces as onDeviceFound or onDeviceDisconnect with its user id.
        assertEquals(1, host.event("onEvent").getInt("code"));
        Bridgefy.deviceInRange("peer");
        assertEquals("peer", host.event("onDeviceFound").getString("userId"));
        Bridgefy.deviceOutOfRange("peer");
        assertEquals("peer", host.event("onDeviceDisconnect").getString("userId"));

        // Each row pairs an adapter state sent in a broadcast with the code expected in
        // onBluetoothChanged: off gives 0, on gives 1 and turning on gives 4.
        int[][] states = {{BluetoothAdapter.STATE_OFF, 0}, {BluetoothAdapter.STATE_ON, 1}, {BluetoothAdapter.STATE_TURNING_ON, 4}};
        for (int[] state : states) {
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state[0]));
            idle();
            assertEquals(state[1], host.event("onBluetoothChanged").getInt("code"));
        }
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location is reported as 1 when GPS alone is on and as 0 when both providers are off.
        for (boolean on : new boolean[]{false, true}) {
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
            shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
            app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
            idle();
            assertEquals(on ? 1 : 0, host.event("onLocationChanged").getInt("code"));
        }

        bridgefy.stop();
        // The count must not grow after stop, so stop has to end the bluetooth broadcast handling
        // that start began.
        int bluetoothEvents = host.count("onBluetoothChanged");
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals(bluetoothEvents, host.count("onBluetoothChanged"));
    }

    @Test
    public void incomingMessagesBecomeEventsWithTheirPayload() {
        setBluetooth(true);
        bridgefy.start();
        HashMap<String, Object> content = new HashMap<>();
        content.put("message", "hello");
        Bridgefy.receive("alice", content, false);
        ReadableMap received = host.event("onMessageReceived");
        assertEquals("alice", received.getString("senderId"));
        // Every received message gets a non-empty packetId and carries its content map as payload.
        assertFalse(received.getString("packetId").isEmpty());
        assertEquals("hello", received.getMap("payload").getString("message"));

        // A broadcast with null content yields no event; one with content becomes
        // onBroadcastMessageReceived.
        Bridgefy.receive("bob", null, true);
        assertEquals(0, host.count("onBroadcastMessageReceived"));
        content.put("message", "to all");
        Bridgefy.receive("bob", content, true);
        assertEquals("to all", host.event("onBroadcastMessageReceived").getMap("payload").getString("message"));
    }

    @Test
    public void toWritableMapKeepsNestedMapsAndLeavesOtherTypesOut() {
        Map<String, Object> inner = new HashMap<>();
        inner.put("ratio", 0.5);
        Map<String, Object> content = new HashMap<>();
        content.put("text", "hi");
        content.put("seen", true);
        content.put("count", 3);
        content.put("inner", inner);
        // Strings, booleans, ints and nested maps holding doubles are carried over, while the Long
        // under big is left out.
        content.put("big", 5L);
        ReadableMap map = BridgefyModule.toWritableMap(content);
        assertEquals("hi", map.getString("text"));
        assertTrue(map.getBoolean("seen"));
        assertEquals(3, map.getInt("count"));
        assertEquals(0.5, map.getMap("inner").getDouble("ratio"), 0);
        assertFalse(map.hasKey("big"));
    }

    @Test
    public void sentMessagesCallBackTheirPacketIdThenReportTheOutcome() {
        setBluetooth(true);
        bridgefy.start();
        Bridgefy.deviceInRange("bob");

        JsHost.Answer sent = new JsHost.Answer();
        bridgefy.sendMessage("bob", "hi", "alice", sent);
        String packetId = sent.map().getString("packetId");
        // sendMessage answers the callback with the packet id at once, but sendMessageSuccess only
        // appears after the main looper runs.
        assertEquals(0, host.count("sendMessageSuccess"));
        idle();
        assertEquals(packetId, host.event("sendMessageSuccess").getString("packetId"));
        // The outgoing content carries the sender id given as the third argument.
        assertEquals("alice", Bridgefy.lastSent().getContent().get("senderId"));

        JsHost.Answer failed = new JsHost.Answer();
        // This peer was never reported in range, and the send fails with code 101 under the same
        // packet id the callback returned.
        bridgefy.sendMessage("carol", "hi", "alice", failed);
        idle();
        ReadableMap failure = host.event("sendMessageFailure");
        assertEquals(101, failure.getInt("code"));
        assertEquals(failed.map().getString("packetId"), failure.getString("packetId"));

        JsHost.Answer broadcast = new JsHost.Answer();
        bridgefy.sendBroadcastMessage("to all", "alice", broadcast);
        idle();
        // Broadcasts report success through the same sendMessageSuccess event as direct messages.
        assertEquals(broadcast.map().getString("packetId"), host.event("sendMessageSuccess").getString("packetId"));

        JsHost.Answer contact = new JsHost.Answer();
        bridgefy.sendContactInfo("bob", JavaOnlyMap.of("username", "alice", "email", "a@example.org"), contact);
        assertEquals(Bridgefy.lastSent().getUuid(), contact.map().getString("packetId"));
        Map<?, ?> contactInfo = (Map<?, ?>) Bridgefy.lastSent().getContent().get("contactInfo");
        assertEquals("alice", contactInfo.get("username"));
        // The contact info keeps username but stores the email under userEmail.
        assertEquals("a@example.org", contactInfo.get("userEmail"));
    }

    @Test
    public void notificationsOpenTheChatAndAreClearedTogether() throws InterruptedException {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        bridgefy.createAndroidNotification("Alice", "hello", "alice-id");
        Thread.sleep(5);
        bridgefy.createAndroidNotification("Bob", "hi", "bob-id");
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(2, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        String title = notification.extras.getString(Notification.EXTRA_TITLE);
        String body = notification.extras.getString(Notification.EXTRA_TEXT);
        // The test does not rely on the order of the two notifications: the expected body and
        // sender id are chosen by title, and the content intent must carry the chat link built
        // from that id and title.
        assertEquals(title.equals("Alice") ? "hello" : "hi", body);
        assertEquals("beed-app://offlineChat/" + (title.equals("Alice") ? "alice-id" : "bob-id") + "/" + title,
                shadowOf(notification.contentIntent).getSavedIntent().getDataString());

        // One call removes both notifications.
        bridgefy.clearAndroidNotifications();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
