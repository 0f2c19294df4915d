package com.galvaza.lovelydate;

import android.content.Context;
import android.net.Uri;

import com.galvaza.lovelydate.lds.LovelyDayManager;
import com.galvaza.lovelydate.utils.Preferences;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import lds.server.LdsServer;

/**
 * Each Robolectric test gets a new application: the app's singletons, which keep the first
 * context they saw, are dropped before each test.
 */
public class TestSupport {

    public static Context reset() {
        clear(LovelyDayManager.class, "sInstance");
        clear(Preferences.class, "sInstance");
        return RuntimeEnvironment.getApplication();
    }

    /** The LDS stand-in, on the port of the app's setting. */
    public static LdsServer startServer(Context context) throws Exception {
        return LdsServer.start(Uri.parse(context.getString(R.string.lds_server_url)).getPort());
    }

    private static void clear(Class<?> klass, String name) {
        try {
            Field field = klass.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
