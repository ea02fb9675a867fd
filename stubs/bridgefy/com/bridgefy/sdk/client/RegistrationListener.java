// Stand-in for the Bridgefy SDK: the outcome of Bridgefy.initialize.
package com.bridgefy.sdk.client;

public abstract class RegistrationListener {
    public void onRegistrationSuccessful(BridgefyClient bridgefyClient) {
    }

    public void onRegistrationFailed(int errorCode, String message) {
    }
}
