// Stand-in for the Bridgefy SDK: the link to a connected device.
package com.bridgefy.sdk.client;

public class Session {
}
