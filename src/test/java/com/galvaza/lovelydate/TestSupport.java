package com.galvaza.lovelydate;

import android.accounts.Account;
import android.app.Service;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.FacebookStandIn;
import com.facebook.Session;
import com.galvaza.lovelydate.controller.AssetsManager;
import com.galvaza.lovelydate.lds.LovelyDayManager;
import com.galvaza.lovelydate.utils.CalendarUtils;
import com.galvaza.lovelydate.utils.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lds.server.LdsServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each Robolectric test gets a new application: the app's singletons, which keep the first
 * context they saw, are dropped before each test.
 */
public class TestSupport {

    /**
     * The order matters: leftover tasks must end before the database is dropped, or they could
     * write into it again, and the singletons are cleared before assets load so nothing keeps the
     * previous test's context. Returns the application context.
     */
    public static Context reset() {
        finishLeftoverTasks();
        clear(LovelyDayManager.class, "sInstance");
        clear(Preferences.class, "sInstance");
        Session.setActiveSession(null);
        FacebookStandIn.reset();
        Context context = RuntimeEnvironment.getApplication();
        loadAssets(context);
        return context;
    }

    /**
     * A test may end while AsyncTasks that it started still run, and Robolectric keeps content
     * providers in one static map, so such a task can leave the ended test's provider, with its
     * database, in place for the next test. The tasks are let finish, then their provider and
     * database are dropped.
     */
    private static void finishLeftoverTasks() {
        final CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this countDown runs
        // only after every task queued before it.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            // waitFor also idles the main looper, so the tasks' results posted there are handled
            // as well.
            waitFor(() -> done.getCount() == 0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Drops the providers Robolectric keeps in its static map, so the next query creates a new
        // one.
        ShadowContentResolver.reset();
        Context context = RuntimeEnvironment.getApplication();
        // Every database file of the application is deleted, so the next provider starts empty.
        for (String database : context.databaseList()) {
            context.deleteDatabase(database);
        }
    }

    /**
     * AssetsManager keeps what each new application's init adds, and Robolectric's
     * AssetManager.list gives the files below a folder rather than its sub-folders, so the sticker
     * sets are loaded here by folder name, as AssetManager.list gives them on a device.
     */
    private static void loadAssets(Context context) {
        AssetsManager assets = AssetsManager.getInstance();
        try {
            // Both lists are emptied before init so that init does not add to entries kept from an
            // earlier test.
            for (String name : new String[] { "mStickerSet", "mCards" }) {
                Field field = AssetsManager.class.getDeclaredField(name);
                field.setAccessible(true);
                ((java.util.List<?>) field.get(assets)).clear();
            }
            AssetsManager.init(context);
            java.lang.reflect.Method load = AssetsManager.class.getDeclaredMethod("loadStickerSet", String.class);
            load.setAccessible(true);
            java.util.Set<String> sets = new java.util.TreeSet<>();
            // Robolectric lists files such as "p001/p001_1.png" here, so the first path segment is
            // the set folder; the TreeSet keeps each folder once, sorted, so "p001/p001_1.png" and
            // "p001/p001_2.png" load set "p001" a single time.
            for (String path : context.getAssets().list("stickers")) {
                sets.add(path.split("/")[0]);
            }
            for (String set : sets) {
                load.invoke(assets, set);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The LDS stand-in, on the port of the app's setting. */
    public static LdsServer startServer(Context context) throws Exception {
        // Only the port is taken from the setting; the server is started on this machine.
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

    /**
     * Runs a sync as Android does: binds the sync service and starts a sync through the adapter's
     * binder, then waits for it to finish.
     */
    public static void runSync(Class<? extends Service> service, Account account, Bundle extras) throws Exception {
        // The service is created as Android would create it, and its binder from onBind is wrapped
        // as an ISyncAdapter.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(service).create().get().onBind(new Intent()));
        final CountDownLatch done = new CountDownLatch(1);
        // only the system may start a sync
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // The sync context ignores heartbeats and only counts down the latch when the adapter
        // reports the end of the sync.
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                done.countDown();
            }
        }, "com.galvaza.lovelyday", account, extras);
        // The test thread blocks here without idling the main looper, so the sync has to finish
        // off the main thread within 30 s.
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("sync did not finish");
        }
    }

    /**
     * holds() may throw, so conditions can call checked APIs; an exception ends waitFor at once
     * and reaches the caller.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Runs the main looper, as the app's host would, until the condition holds: background work
     * (AsyncTask, loaders) posts its results there.
     */
    public static void waitFor(Condition condition) throws Exception {
        // A 10-second wall-clock limit on the whole wait.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idleFor also advances the looper's clock by 50 ms, so messages posted with short
            // delays are run too.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // The condition is checked only after idling, so even a condition already true runs
            // one idle first.
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // The sleep gives background threads real time to progress between idles.
            Thread.sleep(20);
        }
    }

    /** The page a ViewPager shows, or null before it is laid out there. */
    public static View currentPage(android.support.v4.view.ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The shown page is the child whose left edge equals the scroll offset: with pages 360
            // px wide and scrollX 720, the page at left 720. Mid-scroll no child matches and null
            // is returned.
            if (child.getLeft() == pager.getScrollX()) {
                return child;
            }
        }
        return null;
    }

    /** Taps a day of the month a MonthView shows, as a finger would. */
    public static void tapDay(View monthView, int year, int month, Calendar day) {
        // ACTION_UP completes a tap; touchDay lets a test end the press with another action
        // instead.
        touchDay(monthView, year, month, day, MotionEvent.ACTION_UP);
    }

    /** Presses a day of the month a MonthView shows, and ends the press with the given action. */
    public static void touchDay(View monthView, int year, int month, Calendar day, int endAction) {
        // Cells are counted from the first day of the grid CalendarUtils gives for the month, 7
        // columns by 6 rows below the head.
        Calendar start = CalendarUtils.getMonthCalendar(null, year, month);
        int index = CalendarUtils.getDaysBetween(start.getTimeInMillis(), day.getTimeInMillis());
        float head = monthView.getResources().getDimensionPixelSize(R.dimen.month_view_head_height);
        float cellWidth = monthView.getWidth() / 7f, cellHeight = (monthView.getHeight() - head) / 6f;
        // Aims at the cell's centre: index 10 gives column 3 and row 1, so x = 3.5 × cellWidth and
        // y = head + 1.5 × cellHeight.
        float x = (index % 7 + 0.5f) * cellWidth, y = head + (index / 7 + 0.5f) * cellHeight;
        // Both events share the down time; the end event is stamped 50 ms later.
        long now = SystemClock.uptimeMillis();
        monthView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        monthView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, endAction, x, y, 0));
        // Idling runs the click or other handlers the view posted for the touch.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(android.app.Activity activity, int id) {
        // Throws if the id is missing from the activity or names a view that is not a TextView.
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** The one stored event. */
    public static com.galvaza.lovelydate.data.Event onlyEvent(Context context) {
        // Reads every stored event with no selection, so any count but one fails; the cursor is
        // closed even when the assertion throws.
        android.database.Cursor c = context.getContentResolver().query(com.galvaza.lovelydate.data.Event.CONTENT_URI,
                com.galvaza.lovelydate.data.Event.PROJECTION, null, null, null);
        try {
            if (c.getCount() != 1) {
                throw new AssertionError("events stored: " + c.getCount());
            }
            c.moveToFirst();
            return new com.galvaza.lovelydate.data.Event(c);
        } finally {
            c.close();
        }
    }

    /**
     * A picture server on this machine: it answers every path with a sticker picture, once the
     * test has let it (answer()), so that a picture can arrive after its row was reused.
     */
    public static class PictureServer implements AutoCloseable {
        /**
         * Holds every request until answer() or close() counts it down; after 10 s a request is
         * answered anyway.
         */
        private final CountDownLatch mAnswer = new CountDownLatch(1);
        private final com.sun.net.httpserver.HttpServer mServer;

        public PictureServer(Context context) throws Exception {
            final byte[] png = org.apache.commons.io.IOUtils.toByteArray(context.getAssets().open("stickers/p001/p001_1.png"));
            // Port 0 lets the system pick a free port on the loopback address; url() reads the
            // chosen port back.
            mServer = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
            // Every path gets the same sticker PNG. Without an executor set, requests run on the
            // server's own thread, so a held request also holds the ones after it.
            mServer.createContext("/", exchange -> {
                try {
                    mAnswer.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, and the picture is still sent.
                    Thread.currentThread().interrupt();
                }
                exchange.sendResponseHeaders(200, png.length);
                exchange.getResponseBody().write(png);
                exchange.close();
            });
            mServer.start();
        }

        public String url(String name) {
            return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + name;
        }

        /** Lets the server answer, and waits until the app has cached the picture and called back. */
        public void answer(Context context, String url) throws Exception {
            mAnswer.countDown();
            final int width = context.getResources().getDimensionPixelSize(R.dimen.day_view_icon_width);
            waitFor(() -> com.galvaza.lovelydate.utils.ImageCache.getInstance().contains("#" + width + "#" + width + url));
            shadowOf(Looper.getMainLooper()).idle();
        }

        @Override
        public void close() {
            // Releases any request still held, so its handler does not wait out the 10 s before
            // the server stops.
            mAnswer.countDown();
            mServer.stop(0);
        }
    }

    /**
     * Sets a static field to null through reflection; a missing field becomes an AssertionError.
     */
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
