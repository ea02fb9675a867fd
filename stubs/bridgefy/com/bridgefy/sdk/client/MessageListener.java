// Stand-in for the Bridgefy SDK: incoming messages and the outcome of sent ones.
package com.bridgefy.sdk.client;

import com.bridgefy.sdk.framework.exceptions.MessageException;

public abstract class MessageListener {
    public void onMessageReceived(Message message) {
    }

    public void onBroadcastMessageReceived(Message message) {
    }

    public void onMessageSent(Message message) {
    }

    public void onMessageFailed(Message message, MessageException e) {
    }
}
