// Stand-in for the Bridgefy SDK: the registered client, which the refusing stand-in never hands out.
package com.bridgefy.sdk.client;

public class BridgefyClient {
}
