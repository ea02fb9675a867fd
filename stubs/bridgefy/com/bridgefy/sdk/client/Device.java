// Stand-in for the Bridgefy SDK: a device in range.
package com.bridgefy.sdk.client;

public class Device {
    private final String userId;

    Device(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
