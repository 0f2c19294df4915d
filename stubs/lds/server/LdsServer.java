/*
 * Runs an in-memory HTTP service whose handler reads each posted body as JSON, routes it by the
 * request path to answer while holding the server's lock, and wraps the result, or the refusal
 * code, in the reply envelope. Refused calls and malformed JSON or times still go out with HTTP
 * status 200, so a caller learns the outcome only from the envelope's code. One counter, mNextKey,
 * hands out new user ids, event keys and period log keys, so no two of these share a number. Every
 * call except user/register must name a registered uid. Facebook event extras are shared by all
 * users and keyed only by event id. putSystemMessage takes the same lock as request handling, and
 * it can only be reached on the instance that start returns.
 */
package lds.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the LovelyDay server (LDS), the app's own server, which can't be had here: a small
 * working replacement answering the calls that LovelyDayManager makes, over HTTP on loopback,
 * with everything kept in memory. Each registered install is one user with its own events and
 * period logs; the extra data of Facebook events is kept per Facebook event id; system messages
 * come from what a run or test puts in with putSystemMessage. Requests are JSON objects posted to
 * /{path}; replies are the envelope {code, message, system_time, data} with times as
 * "yyyy-MM-dd HH:mm:ss" in UTC.
 * Start: LdsServer.start(port) from a run or test, or "java lds.server.LdsServer [port]".
 */
public class LdsServer {
    public static final int DEFAULT_PORT = 18765;
    public static final int CODE_OK = 0;
    public static final int CODE_UNKNOWN_USER = 401;
    public static final int CODE_NOT_FOUND = 404;
    public static final int CODE_BAD_REQUEST = 400;

    private static LdsServer sServer;

    private final HttpServer mHttp;
    private final Map<String, User> mUsers = new HashMap<>();
    private final Map<String, JSONObject> mFbEvents = new LinkedHashMap<>();
    private final Map<Long, Message> mMessages = new LinkedHashMap<>();
    private long mNextKey = 1;

    private static class User {
        String fbid = "";
        final Map<Long, JSONObject> events = new LinkedHashMap<>();
        final Map<Long, JSONObject> periodLogs = new LinkedHashMap<>();
        final Map<Long, Long> periodLogUpdated = new HashMap<>();
    }

    private static class Message {
        JSONObject json;
        String language;
        long updated;
    }

    private static class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private LdsServer(int port) throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mHttp.createContext("/", this::handle);
        mHttp.start();
    }

    /**
     * Starts the server on the loopback port once; later calls return the running one.
     */
    public static synchronized LdsServer start(int port) throws IOException {
        if (sServer == null) {
            sServer = new LdsServer(port);
        }
        return sServer;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("LDS stand-in listening on 127.0.0.1:" + sServer.mHttp.getAddress().getPort());
    }

    /**
     * Puts in, or replaces, a system message; language null reaches every user.
     */
    public synchronized void putSystemMessage(long key, String language, String text, String url) {
        Message m = new Message();
        m.json = new JSONObject();
        long now = System.currentTimeMillis();
        try {
            m.json.put("pkey", key).put("msg", text).put("url", url).put("created_time", format(now));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        m.language = language;
        m.updated = now;
        mMessages.put(key, m);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            try {
                JSONObject request = new JSONObject(read(exchange.getRequestBody()));
                Object data;
                synchronized (this) {
                    data = answer(exchange.getRequestURI().getPath().substring(1), request);
                }
                reply.put("code", CODE_OK).put("message", "ok").put("data", data);
            } catch (Refused e) {
                reply.put("code", e.code).put("message", e.getMessage());
            } catch (JSONException e) {
                reply.put("code", CODE_BAD_REQUEST).put("message", e.getMessage());
            }
            reply.put("system_time", format(System.currentTimeMillis()));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private Object answer(String path, JSONObject req) throws JSONException, Refused {
        if (path.equals("user/register")) {
            String uid = Long.toString(mNextKey++);
            mUsers.put(uid, new User());
            return new JSONObject().put("uid", uid).put("fbid", "");
        }
        String uid = req.optString("uid");
        User user = mUsers.get(uid);
        if (user == null) {
            throw new Refused(CODE_UNKNOWN_USER, "unknown user " + uid);
        }
        switch (path) {
            case "user/sn":
                if ("Facebook".equals(req.optString("source"))) {
                    user.fbid = req.getString("sn_uid");
                }
                return new JSONObject().put("uid", uid).put("fbid", user.fbid);
            case "event/list": {
                long since = parse(req.getString("since")), until = parse(req.getString("until"));
                JSONArray list = new JSONArray();
                for (JSONObject e : user.events.values()) {
                    long start = parse(e.getString("start_time")), end = parse(e.getString("end_time"));
                    if (end >= since && start <= until) {
                        list.put(e);
                    }
                }
                return list;
            }
            case "event/create": {
                long key = mNextKey++;
                user.events.put(key, copy(req, "title", "thumbnail", "is_whole_day", "reminder_type",
                        "start_time", "end_time", "description").put("pkey", key));
                return key;
            }
            case "event/update": {
                long key = req.getLong("pkey");
                found(user.events, key);
                user.events.put(key, copy(req, "title", "thumbnail", "is_whole_day", "reminder_type",
                        "start_time", "end_time", "description").put("pkey", key));
                return true;
            }
            case "event/delete":
                user.events.remove(found(user.events, req.optLong("pkey", -1)));
                return true;
            case "fbevent/create":
            case "fbevent/update": {
                String id = req.getString("fb_event_id");
                if (path.equals("fbevent/update")) {
                    found(mFbEvents, id);
                }
                mFbEvents.put(id, copy(req, "fb_event_id", "sticker", "reminder_type").put("fb_uid", user.fbid));
                return true;
            }
            case "fbevent/delete":
                mFbEvents.remove(found(mFbEvents, req.getString("fb_event_id")));
                return true;
            case "fbevent/list": {
                JSONArray ids = req.getJSONArray("ids"), list = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject e = mFbEvents.get(ids.getString(i));
                    if (e != null) {
                        list.put(e);
                    }
                }
                return list;
            }
            case "message/list": {
                long since = parse(req.getString("since"));
                String language = req.optString("language");
                JSONArray list = new JSONArray();
                for (Message m : mMessages.values()) {
                    if (m.updated >= since && (m.language == null || m.language.equals(language))) {
                        list.put(m.json);
                    }
                }
                return new JSONObject().put("list", list);
            }
            case "periodlog/list": {
                long since = parse(req.getString("since"));
                List<JSONObject> logs = new ArrayList<>();
                for (Map.Entry<Long, JSONObject> e : user.periodLogs.entrySet()) {
                    if (user.periodLogUpdated.get(e.getKey()) >= since) {
                        logs.add(e.getValue());
                    }
                }
                return new JSONArray(logs.subList(Math.min(req.optInt("offset"), logs.size()), logs.size()));
            }
            case "periodlog/create":
            case "periodlog/update": {
                long key = path.equals("periodlog/create") ? mNextKey++ : found(user.periodLogs, req.getLong("pkey"));
                user.periodLogs.put(key, copy(req, "start_time", "end_time").put("pkey", key));
                user.periodLogUpdated.put(key, System.currentTimeMillis());
                return key;
            }
            case "periodlog/delete": {
                long key = found(user.periodLogs, req.getLong("pkey"));
                user.periodLogs.remove(key);
                user.periodLogUpdated.remove(key);
                return true;
            }
            default:
                throw new Refused(CODE_NOT_FOUND, "unknown call " + path);
        }
    }

    private static <K> K found(Map<K, ?> map, K key) throws Refused {
        if (!map.containsKey(key)) {
            throw new Refused(CODE_NOT_FOUND, "no such item " + key);
        }
        return key;
    }

    private static JSONObject copy(JSONObject from, String... keys) throws JSONException {
        JSONObject to = new JSONObject();
        for (String key : keys) {
            to.put(key, from.opt(key));
        }
        return to;
    }

    private static SimpleDateFormat utc() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String format(long time) {
        return utc().format(new Date(time));
    }

    private static long parse(String time) throws JSONException {
        try {
            return utc().parse(time).getTime();
        } catch (ParseException e) {
            throw new JSONException("bad time " + time);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
