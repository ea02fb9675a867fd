// Stand-in for React Native's JNI part: a native map's entries are kept in Java, and handed to
// ReadableNativeMap's own Java read methods through the imports that JNI would answer.
package com.zaltano.reactjni;

import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keys, values and types are all read from one Java LinkedHashMap, so the three arrays line up in
 * insertion order; typesOf leaves a null slot for any value outside its six cases, such as an
 * Integer.
 */
@Implements(ReadableNativeMap.class)
public class ShadowReadableNativeMap {
    final Map<String, Object> values = new LinkedHashMap<>();

    @Implementation
    protected String[] importKeys() {
        return values.keySet().toArray(new String[0]);
    }

    @Implementation
    protected Object[] importValues() {
        return values.values().toArray();
    }

    @Implementation
    protected Object[] importTypes() {
        return typesOf(values.values());
    }

    static Object[] typesOf(Collection<Object> values) {
        Object[] types = new Object[values.size()];
        int i = 0;
        for (Object value : values) {
            if (value == null) {
                types[i++] = ReadableType.Null;
            } else if (value instanceof Boolean) {
                types[i++] = ReadableType.Boolean;
            } else if (value instanceof Double) {
                types[i++] = ReadableType.Number;
            } else if (value instanceof String) {
                types[i++] = ReadableType.String;
            } else if (value instanceof ReadableNativeMap) {
                types[i++] = ReadableType.Map;
            } else if (value instanceof ReadableNativeArray) {
                types[i++] = ReadableType.Array;
            }
        }
        return types;
    }
}
