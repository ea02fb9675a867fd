// Stand-in for React Native's JNI part (libreactnativejni, built for Android devices only): as a
// Robolectric shadow, the bridge loads no native library on the JVM.
package com.zaltano.reactjni;

import com.facebook.react.bridge.ReactBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReactBridge.class)
public class ShadowReactBridge {

    @Implementation
    protected static void staticInit() {
    }
}
