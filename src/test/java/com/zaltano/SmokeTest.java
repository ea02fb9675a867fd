package com.zaltano;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.facebook.react.bridge.ReadableMap;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void maps() {
        JsHost host = new JsHost();
        Map<String, Object> inner = new HashMap<>();
        inner.put("x", 2.5);
        Map<String, Object> m = new HashMap<>();
        m.put("s", "a"); m.put("b", true); m.put("i", 3); m.put("l", 4L); m.put("in", inner);
        ReadableMap r = BridgefyModule.toWritableMap(m);
        assertEquals("a", r.getString("s"));
        assertEquals(3, r.getInt("i"));
        assertEquals(2.5, r.getMap("in").getDouble("x"), 0);
        assertFalse(r.hasKey("l"));
        System.out.println(r.toHashMap());
        JsHost.JsPromise p = new JsHost.JsPromise();
        host.getNativeModule(BridgefyModule.class).init("k", false, p);
        System.out.println(((ReadableMap) p.rejected.value).toHashMap());
    }
}
