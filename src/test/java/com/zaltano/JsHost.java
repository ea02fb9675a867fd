package com.zaltano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.UIManagerModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Does React Native's part for the modules under Robolectric: holds the modules that
 * ZaltanoPackage creates and a UIManagerModule, serves them, and records the events they emit.
 */
public class JsHost extends ReactApplicationContext {
    private final List<NativeModule> modules = new ArrayList<>();
    private final List<String> eventNames = new ArrayList<>();
    private final List<Object> eventParams = new ArrayList<>();
    // ReactContext holds the current activity weakly; this keeps it alive.
    private Activity activity;

    public JsHost() {
        super(RuntimeEnvironment.getApplication());
        modules.addAll(new ZaltanoPackage().createNativeModules(this));
    }

    /**
     * Starts an activity and makes it the current one, as the app's does.
     */
    public Activity resume() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        onHostResume(activity);
        return activity;
    }

    @Override
    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : modules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        if (moduleClass == UIManagerModule.class) {
            // Made on first use, as its event dispatcher would otherwise follow every host resume.
            modules.add(new UIManagerModule(this, Collections.emptyList(), 0));
            return getNativeModule(moduleClass);
        }
        return null;
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (proxy, method, args) -> {
                    eventNames.add((String) args[0]);
                    eventParams.add(args[1]);
                    return null;
                }));
    }

    public int count(String eventName) {
        return Collections.frequency(eventNames, eventName);
    }

    /**
     * The params of the last event of that name, or null.
     */
    public ReadableMap event(String eventName) {
        int i = eventNames.lastIndexOf(eventName);
        return i < 0 ? null : (ReadableMap) eventParams.get(i);
    }

    /**
     * A Callback that keeps what it was last given.
     */
    public static class Answer implements Callback {
        public Object value;
        public int calls;

        @Override
        public void invoke(Object... args) {
            calls++;
            value = args.length > 0 ? args[0] : null;
        }

        public ReadableMap map() {
            return (ReadableMap) value;
        }
    }

    /**
     * React Native's own promise, settled into two answers as JS would see it.
     */
    public static class JsPromise extends PromiseImpl {
        public final Answer resolved;
        public final Answer rejected;

        public JsPromise() {
            this(new Answer(), new Answer());
        }

        private JsPromise(Answer resolved, Answer rejected) {
            super(resolved, rejected);
            this.resolved = resolved;
            this.rejected = rejected;
        }

        /**
         * Hands this promise to the call and idles the main looper until it is settled, for work
         * done on other threads.
         */
        public JsPromise await(Consumer<JsPromise> call) throws InterruptedException {
            call.accept(this);
            for (int i = 0; i < 400 && resolved.calls + rejected.calls == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            return this;
        }
    }
}
