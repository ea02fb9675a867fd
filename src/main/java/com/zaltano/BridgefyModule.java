/*
 * Bridges a mesh-messaging SDK (Bridgefy) to React Native JavaScript. init registers the API key
 * and creates the notification channel, start registers a broadcast receiver and the SDK
 * listeners, and stop undoes both, so calls are expected in that order. Incoming messages, send
 * outcomes, peer connections and Bluetooth or location switches are forwarded as device events,
 * each a map with keys such as code, description, senderId or packetId. The Bluetooth and location
 * enable prompts park their promise in a field that the activity-result listener resolves when the
 * system dialog returns. Send methods hand back the packet id at once through a callback, and the
 * later delivery outcome arrives as an event carrying that same id.
 */
package com.zaltano;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bridgefy.sdk.client.Bridgefy;
import com.bridgefy.sdk.client.BridgefyClient;
import com.bridgefy.sdk.client.Device;
import com.bridgefy.sdk.client.Message;
import com.bridgefy.sdk.client.MessageListener;
import com.bridgefy.sdk.client.RegistrationListener;
import com.bridgefy.sdk.client.Session;
import com.bridgefy.sdk.client.StateListener;
import com.bridgefy.sdk.framework.exceptions.MessageException;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Registers the module with React Native under MODULE_NAME, which JavaScript uses to look it up
 * and which getName also returns.
 */
@ReactModule(name = BridgefyModule.MODULE_NAME)
public class BridgefyModule extends ReactContextBaseJavaModule {

    public static final String MODULE_NAME = "Bridgefy";
    /**
     * Request codes passed to startActivityForResult and startResolutionForResult;
     * onActivityResult matches on them to decide which pending promise a result belongs to.
     */
    private final int REQUEST_ENABLE_BT = 15001;
    private final int REQUEST_CHECK_LOCATION_SETTINGS = 15002;

    private final ReactApplicationContext reactContext;

    /**
     * Promises waiting on a system prompt, set when the prompt is launched and read by
     * mActivityEventListener. Only one of each can wait at a time, and a second call before the
     * answer replaces the stored promise.
     */
    private Promise enableBluetoothPromise;
    private Promise enableLocationPromise;

    /**
     * Also used by createAndroidNotification. On API 26+ notifications are posted to this channel,
     * which createNotificationChannel creates after a successful init.
     */
    private final String NOTIFICATION_CHANNEL_ID = "BridgefyChannelId";

    /**
     * Both prompts resolve and never reject, with a map holding enabled. RESULT_OK gives true, and
     * any other result code, including the user dismissing the dialog, gives false. The null
     * checks mean results for unrelated request codes, or with no promise waiting, change nothing.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // One map serves both branches, since a request code matches at most one of the two
            // constants.
            WritableMap response = Arguments.createMap();

            if (requestCode == REQUEST_ENABLE_BT && enableBluetoothPromise != null) {
                if (resultCode == Activity.RESULT_OK) {
                    response.putBoolean("enabled", true);
                    enableBluetoothPromise.resolve(response);
                } else {
                    response.putBoolean("enabled", false);
                    enableBluetoothPromise.resolve(response);
                }

                // Cleared so a repeated result with the same code cannot resolve a promise that is
                // already settled.
                enableBluetoothPromise = null;
            }
            if(requestCode == REQUEST_CHECK_LOCATION_SETTINGS && enableLocationPromise != null) {
                if (resultCode == Activity.RESULT_OK) {
                    response.putBoolean("enabled", true);
                    enableLocationPromise.resolve(response);
                } else {
                    response.putBoolean("enabled", false);
                    enableLocationPromise.resolve(response);
                }
            }
        }
    };

    /**
     * Adding the listener here lets prompt results reach mActivityEventListener for the module's
     * whole lifetime, before any prompt is launched.
     */
    public BridgefyModule(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
        reactApplicationContext.addActivityEventListener(mActivityEventListener);
        this.reactContext = reactApplicationContext;
    }

    /**
     * Turns system broadcasts into JavaScript events while start is in effect. Bluetooth maps to
     * code 0 for off, 1 for on, and 4 for everything else, including the turning-on and
     * turning-off states and the ERROR default used when the state extra is absent.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);

                WritableMap params = new WritableNativeMap();

                int status;
                String message;

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        status = 0;
                        message = "Bluetooth turned off.";
                        break;
                    case BluetoothAdapter.STATE_ON:
                        status = 1;
                        message = "Bluetooth turned on.";
                        break;
                    default:
                        status = 4;
                        message = "Bluetooth status unknown.";
                        break;
                }

                params.putInt("code", status);
                params.putString("description", message);

                // Emitted on every Bluetooth state broadcast, so a single switch can produce
                // several events, such as 4 for turning on followed by 1 for on.
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onBluetoothChanged", params);
            }

            // Location counts as on when either provider is enabled, so GPS off with network on
            // still reports code 1.
            if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                LocationManager locationManager = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);

                WritableMap params = new WritableNativeMap();

                String message;
                int status;

                boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                if (!isGpsEnabled && !isNetworkEnabled) {
                    status = 0;
                    message = "Location turned off.";
                } else {
                    status = 1;
                    message = "Location turned on.";
                }

                params.putInt("code", status);
                params.putString("description", message);
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onLocationChanged", params);
            }
        }
    };

    /**
     * Never rejects. With no adapter it resolves exists false and omits isEnabled; otherwise
     * exists is true and isEnabled reflects the adapter.
     */
    @ReactMethod
    public void checkBluetooth(Promise promise) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        WritableMap params = Arguments.createMap();

        if(mBluetoothAdapter == null) {
            params.putBoolean("exists", false);
        }
        else if (mBluetoothAdapter.isEnabled()) {
            params.putBoolean("exists", true);
            params.putBoolean("isEnabled", true);
        } else {
            params.putBoolean("exists", true);
            params.putBoolean("isEnabled", false);
        }

        promise.resolve(params);
    }

    @ReactMethod
    public void enableBluetooth(Promise promise) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Stored before the prompt so onActivityResult can resolve it. If Bluetooth is already on,
        // or there is no adapter to turn on, the promise is resolved at once instead.
        enableBluetoothPromise = promise;
        // Only an adapter that exists but is off triggers the system dialog, whose answer arrives
        // through mActivityEventListener under REQUEST_ENABLE_BT.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            if (getCurrentActivity() != null) {
                getCurrentActivity().startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        } else {
            WritableMap params = Arguments.createMap();
            // Here enabled is false only when the device has no adapter, and true when Bluetooth
            // is already on.
            params.putBoolean("enabled", mBluetoothAdapter != null);
            promise.resolve(params);
        }
    }

    /**
     * Asks Play services whether the device settings satisfy a balanced-power location request
     * with a 10 s interval and a 5 s fastest interval. Success resolves enabled true. A resolvable
     * failure shows the system dialog, answered through mActivityEventListener. Any other failure
     * falls back to the provider check the broadcast receiver uses.
     */
    @ReactMethod
    public void enableLocation(Promise promise) {
        // Stored before the settings check so that onActivityResult can resolve it when the
        // resolution dialog returns.
        enableLocationPromise = promise;

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(reactContext);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        final WritableMap response = Arguments.createMap();

        // Listeners tied to the current activity are removed by Play services when that activity
        // stops.
        task.addOnSuccessListener(getCurrentActivity(), new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                response.putBoolean("enabled", true);
                promise.resolve(response);
            }
        });

        task.addOnFailureListener(getCurrentActivity(), new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;

                        // The dialog's outcome is delivered to onActivityResult with
                        // REQUEST_CHECK_LOCATION_SETTINGS, not to this listener.
                        resolvable.startResolutionForResult(
                                getCurrentActivity(),
                                REQUEST_CHECK_LOCATION_SETTINGS);

                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore send the error
                    }
                } else {
                    // Non-resolvable failures still resolve: enabled is true when either the GPS
                    // or the network provider is on.
                    LocationManager locationManager = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);

                    boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    if (!isGpsEnabled && !isNetworkEnabled) {
                        response.putBoolean("enabled", false);
                    } else {
                        response.putBoolean("enabled", true);
                    }

                    promise.resolve(response);
                }
            }
        });
    }


    /**
     * Registers with the SDK using the API key, and must succeed before start. On success it
     * creates the notification channel and resolves ok true; on failure it rejects with code
     * INIT_ERROR and the SDK's message.
     */
    @ReactMethod
    public void init(String key, Boolean encrypted, final Promise promise) {
        Bridgefy.initialize(getReactApplicationContext(), key, new RegistrationListener() {
            @Override
            public void onRegistrationSuccessful(BridgefyClient bridgefyClient) {
                createNotificationChannel();

                WritableMap params = new WritableNativeMap();
                params.putBoolean("ok", true);
                promise.resolve(params);
            }

            @Override
            public void onRegistrationFailed(int errorCode, String message) {
                promise.reject("INIT_ERROR", message);
            }
        });
    }


    /**
     * Registers the receiver for Bluetooth and location changes, then starts the SDK with
     * listeners that forward each callback to JavaScript as an event.
     */
    @ReactMethod
    public void start() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        reactContext.registerReceiver(mBroadcastReceiver, filter);

        MessageListener messageListener = new MessageListener() {

            // Direct messages are always emitted, and payload is added only when the content is
            // non-null. toWritableMap empties the content map while copying it.
            @Override
            public void onMessageReceived(Message message) {
                WritableMap params = new WritableNativeMap();
                params.putString("senderId", message.getSenderId());
                params.putString("packetId", message.getUuid());
                if (message.getContent() != null) {
                    params.putMap("payload", toWritableMap(message.getContent()));
                }
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onMessageReceived", params);
            }

            @Override
            public void onBroadcastMessageReceived(Message message) {
                WritableMap params = new WritableNativeMap();
                params.putString("senderId", message.getSenderId());
                params.putString("packetId", message.getUuid());
                // Unlike direct messages, a broadcast without content produces no event at all.
                if (message.getContent() != null) {
                    params.putMap("payload", toWritableMap(message.getContent()));
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("onBroadcastMessageReceived", params);
                }
            }

            @Override
            public void onMessageSent(Message message) {
                WritableMap params = new WritableNativeMap();
                params.putString("packetId", message.getUuid());
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("sendMessageSuccess", params);
            }

            // Failures carry the fixed code 101 and the exception's message, keyed by the packetId
            // that sendMessage returned earlier.
            @Override
            public void onMessageFailed(Message message, MessageException e) {
                WritableMap params = new WritableNativeMap();

                params.putInt("code", 101);
                params.putString("description", e.getMessage());
                params.putString("packetId", message.getUuid());
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("sendMessageFailure", params);
            }
        };

        // onStarted emits onEvent with code 1, and start errors emit onError with the SDK's text
        // and code. Connecting and losing a peer become onDeviceFound and onDeviceDisconnect with
        // its user id; detection, unavailability and stopping emit nothing.
        StateListener stateListener = new StateListener() {
            @Override
            public void onStarted() {
                WritableMap params = new WritableNativeMap();
                params.putInt("code", 1);
                params.putString("description", "Bridgefy initialized successfully");
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onEvent", params);
            }
            @Override
            public void onStartError(String s, int i) {
                WritableMap params = Arguments.createMap();
                params.putString("description", s);
                params.putInt("code", i);
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onError", params);
            }
            @Override
            public void onStopped() {
                super.onStopped();
            }
            @Override
            public void onDeviceDetected(Device device) {

            }
            @Override
            public void onDeviceConnected(Device device, Session session) {
                WritableMap params = new WritableNativeMap();
                params.putString("userId", device.getUserId());
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onDeviceFound", params);
            }

            @Override
            public void onDeviceLost(Device device) {
                WritableMap params = new WritableNativeMap();
                params.putString("userId", device.getUserId());
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onDeviceDisconnect", params);
            }

            @Override
            public void onDeviceUnavailable(Device device) {

            }
        };

        Bridgefy.start(messageListener, stateListener);
    }

    /**
     * Stops the SDK and removes the receiver that start registered.
     */
    @ReactMethod
    public void stop() {
        Bridgefy.stop();
        reactContext.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Wraps msg and senderId under the keys message and senderId, which the receiving side reads
     * back as payload.message and payload.senderId. The callback gets the packet id at once;
     * delivery is reported later through sendMessageSuccess or sendMessageFailure with that id.
     */
    @ReactMethod
    public void sendMessage(String receiverId,String msg, String senderId, Callback callback) {
        HashMap<String,Object> content = new HashMap<String,Object>();
        content.put("message", msg);
        content.put("senderId", senderId);
        String packetId = Bridgefy.sendMessage(
                new Message.Builder()
                        .setContent(content)
                        .setReceiverId(receiverId)
                        .build()
                );

        WritableMap returnMap = new WritableNativeMap();
        returnMap.putString("packetId", packetId);
        callback.invoke(returnMap);
    }

    /**
     * Uses the same content shape as sendMessage but has no receiver id; the copies other devices
     * receive surface there as onBroadcastMessageReceived.
     */
    @ReactMethod
    public void sendBroadcastMessage(String msg, String senderId, Callback cb) {
        HashMap<String,Object> content = new HashMap<String,Object>();
        content.put("message", msg);
        content.put("senderId", senderId);
        String packetId = Bridgefy.sendBroadcastMessage(content);
        WritableMap returnMap = new WritableNativeMap();
        returnMap.putString("packetId", packetId);
        cb.invoke(returnMap);
    }
    /**
     * Sends a nested contactInfo map in which the contact's email key is renamed userEmail. On
     * arrival, toWritableMap's Map branch turns it into a nested payload.contactInfo object.
     */
    @ReactMethod
    public void sendContactInfo(String receiverId, ReadableMap contact, Callback cb){
        HashMap<String,Object> content = new HashMap<>();
        HashMap<String, Object> contactInfo = new HashMap<>();
        contactInfo.put("username", contact.getString("username"));
        contactInfo.put("userEmail", contact.getString("email"));

        content.put("contactInfo", contactInfo);
        String packetId = Bridgefy.sendMessage(
                new Message.Builder()
                        .setContent(content)
                        .setReceiverId(receiverId)
                        .build()
        );

        WritableMap returnMap = new WritableNativeMap();
        returnMap.putString("packetId", packetId);
        cb.invoke(returnMap);
    }

    /**
     * Posts a notification that opens a deep link built from senderId and title, so senderId abc
     * and title Ann give the path offlineChat/abc/Ann. The id comes from a Random seeded with the
     * current time, so separate calls get different ids and stack instead of replacing each other,
     * barring a rare collision.
     */
    @ReactMethod
    public void createAndroidNotification(String title, String body, String senderId) {
        final int NOTIFICATION_ID = new Random(System.currentTimeMillis()).nextInt();

        ReactApplicationContext context = getReactApplicationContext();

        String deeplink = String.format("beed-app://offlineChat/%s/%s", senderId, title);
        Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(deeplink));

        // Tapping the notification starts the activity that handles the deep link, and
        // setAutoCancel removes the notification at the same time.
        PendingIntent pending = PendingIntent.getActivity(context, 0, deepLinkIntent, 0);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The channel id only takes effect on API 26+. There the channel's importance and sound
        // govern, and the builder's priority and sound apply only below API 26.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pending)
                .setSound(notificationSound)
                .setAutoCancel(true);

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.notify(NOTIFICATION_ID, notification.build());
    }

    /**
     * Cancels every notification the app has shown, including ones posted outside this module.
     */
    @ReactMethod
    public void clearAndroidNotifications() {
        NotificationManager notificationManager = (NotificationManager) getReactApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancelAll();
    }

    /**
     * Called from init's success callback. Re-creating an existing channel only updates its name,
     * so running init again leaves the importance as it was first set.
     */
    public void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getReactApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Bluetooth messages", importance);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Recursively copies an SDK content map into a bridge map. Boolean, Double, Integer, String
     * and nested Map values are copied, null becomes an explicit null, and any other type, such as
     * Long or a list, is skipped. Each entry is removed from the source through the iterator once
     * handled, so the input map is empty on return. Keys are cast to String.
     */
    public static WritableMap toWritableMap(Map<String, Object> map) {
        WritableMap writableMap = Arguments.createMap();
        Iterator iterator = map.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry)iterator.next();
            Object value = pair.getValue();
            String key = (String) pair.getKey();

            if (value == null) {
                writableMap.putNull(key);
            } else if (value instanceof Boolean) {
                writableMap.putBoolean(key, (Boolean) value);
            } else if (value instanceof Double) {
                writableMap.putDouble(key, (Double) value);
            } else if (value instanceof Integer) {
                writableMap.putInt(key, (Integer) value);
            } else if (value instanceof String) {
                writableMap.putString(key, (String) value);
            } else if (value instanceof Map) {
                writableMap.putMap(key, toWritableMap((Map<String, Object>) value));
            }

            iterator.remove();
        }
        return writableMap;
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
