package com.galvaza.lovelydate;

import android.content.Context;
import android.net.Uri;

import com.facebook.FacebookStandIn;
import com.facebook.Session;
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
        Session.setActiveSession(null);
        FacebookStandIn.reset();
        return RuntimeEnvironment.getApplication();
    }

    /** The LDS stand-in, on the port of the app's setting. */
    public static LdsServer startServer(Context context) throws Exception {
        return LdsServer.start(Uri.parse(context.getString(R.string.lds_server_url)).getPort());
    }

    /** Signs the Facebook stand-in's user in, with the publish permissions granted. */
    public static Session signInToFacebook(Context context, String id, String name) throws Exception {
        FacebookStandIn.signUp(new org.json.JSONObject().put("id", id).put("name", name));
        Session session = new Session(context);
        Session.setActiveSession(session);
        session.openForRead(new Session.OpenRequest(null));
        session.requestNewPublishPermissions(new Session.NewPermissionsRequest(null,
                java.util.Arrays.asList("rsvp_event", "publish_stream", "create_event")));
        return session;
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
