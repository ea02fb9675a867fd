// Stand-in for the Bridgefy SDK: the mesh's state and the devices in range.
package com.bridgefy.sdk.client;

public abstract class StateListener {
    public void onStarted() {
    }

    public void onStartError(String message, int errorCode) {
    }

    public void onStopped() {
    }

    public void onDeviceDetected(Device device) {
    }

    public void onDeviceConnected(Device device, Session session) {
    }

    public void onDeviceLost(Device device) {
    }

    public void onDeviceUnavailable(Device device) {
    }
}
