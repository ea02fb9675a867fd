// Stand-in for React Native's JNI part: WritableNativeArray's native writes, kept in Java.
package com.zaltano.reactjni;

import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * pushInt stores the int as a Double, the only number class that typesOf maps to Number; each push
 * appends to the inherited list.
 */
@Implements(WritableNativeArray.class)
public class ShadowWritableNativeArray extends ShadowReadableNativeArray {

    @Implementation
    protected void pushNull() {
        values.add(null);
    }

    @Implementation
    protected void pushBoolean(boolean value) {
        values.add(value);
    }

    @Implementation
    protected void pushDouble(double value) {
        values.add(value);
    }

    @Implementation
    protected void pushInt(int value) {
        values.add((double) value);
    }

    @Implementation
    protected void pushString(String value) {
        values.add(value);
    }

    @Implementation
    protected void pushNativeArray(ReadableNativeArray value) {
        values.add(value);
    }

    @Implementation
    protected void pushNativeMap(ReadableNativeMap value) {
        values.add(value);
    }
}
