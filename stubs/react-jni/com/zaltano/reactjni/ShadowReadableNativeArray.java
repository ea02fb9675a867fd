// Stand-in for React Native's JNI part: a native array's items are kept in Java, and handed to
// ReadableNativeArray's own Java read methods through the imports that JNI would answer.
package com.zaltano.reactjni;

import com.facebook.react.bridge.ReadableNativeArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(ReadableNativeArray.class)
public class ShadowReadableNativeArray {
    final List<Object> values = new ArrayList<>();

    @Implementation
    protected Object[] importArray() {
        return values.toArray();
    }

    @Implementation
    protected Object[] importTypeArray() {
        return ShadowReadableNativeMap.typesOf(values);
    }
}
