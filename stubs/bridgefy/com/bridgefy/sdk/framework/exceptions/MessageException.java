// Stand-in for the Bridgefy SDK: why a message could not be sent.
package com.bridgefy.sdk.framework.exceptions;

public class MessageException extends Exception {
    public MessageException(String message) {
        super(message);
    }
}
