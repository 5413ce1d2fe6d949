/*
 * Stand-in for the host's window manager service, as reached through
 * IWindowManager.Stub.asInterface(ServiceManager.getService("window")): Robolectric's binder for
 * "window" answers every call with null or 0. The window manager keeps its animation scales
 * (0 window, 1 transition, 2 animator duration; 1.0 when unset) in Settings.Global; the interface
 * handed out here reads and writes them there and passes every other call to Robolectric's.
 */
package com.baidu.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentResolver;
import android.os.IBinder;
import android.provider.Settings;
import android.view.IWindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(className = "android.view.IWindowManager$Stub", isInAndroidSdk = false)
public class ShadowWindowManagerStub {

    private static final String[] SCALES = {Settings.Global.WINDOW_ANIMATION_SCALE,
            Settings.Global.TRANSITION_ANIMATION_SCALE, Settings.Global.ANIMATOR_DURATION_SCALE};

    @Implementation
    protected static IWindowManager asInterface(IBinder obj) {
        final IWindowManager host = reflector(StubReflector.class).asInterface(obj);
        if (host == null) {
            return null;
        }
        final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        return (IWindowManager) Proxy.newProxyInstance(IWindowManager.class.getClassLoader(),
                new Class<?>[] {IWindowManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getAnimationScales")) {
                        float[] scales = new float[SCALES.length];
                        for (int i = 0; i < SCALES.length; i++) {
                            scales[i] = Settings.Global.getFloat(cr, SCALES[i], 1.0f);
                        }
                        return scales;
                    } else if (method.getName().equals("setAnimationScale")) {
                        Settings.Global.putFloat(cr, SCALES[(Integer) args[0]], (Float) args[1]);
                        return null;
                    }
                    try {
                        return method.invoke(host, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    @ForType(className = "android.view.IWindowManager$Stub")
    interface StubReflector {
        @Static
        @Direct
        IWindowManager asInterface(IBinder obj);
    }
}
