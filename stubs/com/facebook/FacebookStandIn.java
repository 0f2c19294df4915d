package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Facebook, which is a sign-in service and a server and can't be had here. The
 * classes of com.facebook in stubs/ are written from the app's calls to the Facebook SDK 3.x API.
 * Sign-in is not rebuilt: opening a session signs in the user that a run or test gave signUp, at
 * once, and grants the permissions asked. The Graph is a small working replacement kept in
 * memory, answering the paths the app uses: /me, /me/friends, /me/events (since/until),
 * /me/events/not_replied, /{id} (read, edit, delete), /{id}/invited (read; post with "users"),
 * /{id}/attending|declined|unsure|not_replied, /{id}/picture (post), /me/feed, /me/photos,
 * /{userId} and /fql (the inviter query). What the app posts is stored and answered back; users,
 * friends and other people's events and invitations come from what a run or test puts in.
 */
public final class FacebookStandIn {
    private static final Pattern EID = Pattern.compile("eid\\s*=\\s*(\\w+)");

    private static final Map<String, JSONObject> sUsers = new LinkedHashMap<>();
    private static final Set<String> sFriends = new LinkedHashSet<>();
    private static final Map<String, JSONObject> sEvents = new LinkedHashMap<>();
    /** Per event, per invited user: rsvp_status and inviter. */
    private static final Map<String, Map<String, JSONObject>> sInvited = new LinkedHashMap<>();
    private static final Map<String, byte[]> sPictures = new LinkedHashMap<>();
    private static final List<JSONObject> sFeed = new ArrayList<>();
    private static final List<JSONObject> sPhotos = new ArrayList<>();
    private static final Set<String> sTokens = new LinkedHashSet<>();
    private static String sMe;
    private static long sNextId = 1000;

    private FacebookStandIn() {
    }

    public static synchronized void reset() {
        sUsers.clear();
        sFriends.clear();
        sEvents.clear();
        sInvited.clear();
        sPictures.clear();
        sFeed.clear();
        sPhotos.clear();
        sTokens.clear();
        sMe = null;
    }

    /** The user who signs in; fields as the Graph gives them (id, name, birthday "MM/dd/yyyy"...). */
    public static synchronized void signUp(JSONObject me) throws JSONException {
        putUser(me);
        sMe = me.getString("id");
    }

    public static synchronized void putUser(JSONObject user) throws JSONException {
        sUsers.put(user.getString("id"), user);
    }

    public static synchronized void addFriend(JSONObject user) throws JSONException {
        putUser(user);
        sFriends.add(user.getString("id"));
    }

    public static synchronized void removeFriend(String userId) {
        sFriends.remove(userId);
    }

    /** Someone's event; "owner" is {id, name}. */
    public static synchronized void putEvent(JSONObject event) throws JSONException {
        sEvents.put(event.getString("id"), event);
    }

    public static synchronized void removeEvent(String eventId) {
        sEvents.remove(eventId);
        sInvited.remove(eventId);
    }

    /** Invites userId to the event; rsvpStatus is attending, declined, unsure or not_replied. */
    public static synchronized void invite(String eventId, String userId, String inviterId, String rsvpStatus)
            throws JSONException {
        Map<String, JSONObject> invited = sInvited.get(eventId);
        if (invited == null) {
            invited = new LinkedHashMap<>();
            sInvited.put(eventId, invited);
        }
        invited.put(userId, new JSONObject().put("rsvp_status", rsvpStatus).put("inviter", inviterId));
    }

    public static synchronized JSONObject getEvent(String eventId) {
        return sEvents.get(eventId);
    }

    /** The invited users of an event with their rsvp_status and inviter. */
    public static synchronized Map<String, JSONObject> getInvited(String eventId) {
        Map<String, JSONObject> invited = sInvited.get(eventId);
        return invited == null ? new LinkedHashMap<String, JSONObject>() : new LinkedHashMap<>(invited);
    }

    public static synchronized List<JSONObject> getFeed() {
        return new ArrayList<>(sFeed);
    }

    /** Posted photos: message, tags and the size of the picture ("bytes"). */
    public static synchronized List<JSONObject> getPhotos() {
        return new ArrayList<>(sPhotos);
    }

    public static synchronized byte[] getPicture(String eventId) {
        return sPictures.get(eventId);
    }

    /** A new token for the signed-up user, or null when no one has signed up. */
    static synchronized String signIn() {
        if (sMe == null) {
            return null;
        }
        String token = "stand-in-" + UUID.randomUUID();
        sTokens.add(token);
        return token;
    }

    static synchronized boolean isValid(String token) {
        return token != null && sTokens.contains(token);
    }

    static synchronized void signOut(String token) {
        sTokens.remove(token);
    }

    /**
     * Every failure comes back as an error holding only a message, with none of the error codes or
     * HTTP status that the Graph sends with its errors.
     */
    static synchronized Response execute(Request request) {
        Session session = request.getSession();
        if (session == null || !session.isOpened() || !isValid(session.getAccessToken())) {
            return new Response(null, new FacebookRequestError("session is not open"));
        }
        try {
            return new Response(answer(request.getGraphPath(), request.getParameters(), request.getHttpMethod()), null);
        } catch (JSONException e) {
            return new Response(null, new FacebookRequestError(e.getMessage()));
        }
    }

    private static JSONObject answer(String path, Bundle params, HttpMethod method) throws JSONException {
        String[] parts = path.replaceAll("^/+", "").split("/");
        String id = "me".equals(parts[0]) ? sMe : parts[0];
        String edge = parts.length > 1 ? parts[1] : null;
        if ("fql".equals(id)) {
            // Only the first "eid = ..." clause of the query is read and the rest, including the
            // selected fields, is ignored, unlike FQL, which answers the fields a query selects;
            // the answer always holds inviter, inviter_type "user" and rsvp_status.
            Matcher m = EID.matcher(params.getString("q", ""));
            JSONArray data = new JSONArray();
            if (m.find() && sInvited.containsKey(m.group(1)) && sInvited.get(m.group(1)).containsKey(sMe)) {
                JSONObject member = sInvited.get(m.group(1)).get(sMe);
                data.put(new JSONObject().put("inviter", member.opt("inviter")).put("inviter_type", "user")
                        .put("rsvp_status", member.opt("rsvp_status")));
            }
            return new JSONObject().put("data", data);
        }
        if (edge == null) {
            return answerObject(id, params, method);
        }
        switch (edge) {
            case "friends": {
                JSONArray data = new JSONArray();
                for (String friend : sFriends) {
                    data.put(sUsers.get(friend));
                }
                return new JSONObject().put("data", data);
            }
            case "events":
                if (method == HttpMethod.POST) {
                    String eventId = Long.toString(sNextId++);
                    JSONObject event = new JSONObject().put("id", eventId)
                            .put("owner", new JSONObject().put("id", sMe).put("name", sUsers.get(sMe).optString("name")));
                    edit(event, params);
                    sEvents.put(eventId, event);
                    invite(eventId, sMe, sMe, "attending");
                    return new JSONObject().put("id", eventId);
                }
                return new JSONObject().put("data", myEvents(parts.length > 2 ? parts[2] : null, params));
            case "invited": {
                JSONObject event = found(sEvents, id);
                if (method == HttpMethod.POST) {
                    for (String user : params.getString("users", "").split(",")) {
                        found(sUsers, user);
                        if (!getInvited(id).containsKey(user)) {
                            invite(id, user, sMe, "not_replied");
                        }
                    }
                    return new JSONObject().put("success", true);
                }
                JSONArray data = new JSONArray();
                for (Map.Entry<String, JSONObject> e : getInvited(event.getString("id")).entrySet()) {
                    JSONObject user = found(sUsers, e.getKey());
                    data.put(new JSONObject().put("id", e.getKey()).put("name", user.optString("name"))
                            .put("rsvp_status", e.getValue().getString("rsvp_status")));
                }
                return new JSONObject().put("data", data);
            }
            case "picture":
                found(sEvents, id);
                sPictures.put(id, params.getByteArray("source"));
                return new JSONObject().put("success", true);
            case "attending":
            case "declined":
            case "unsure":
            case "not_replied": {
                found(sEvents, id);
                JSONObject member = getInvited(id).get(sMe);
                invite(id, sMe, member != null ? member.optString("inviter") : sMe, edge);
                return new JSONObject().put("success", true);
            }
            case "feed":
                return post(sFeed, new JSONObject().put("message", params.getString("message"))
                        .put("privacy", new JSONObject(params.getString("privacy"))));
            case "photos": {
                byte[] source = params.getByteArray("source");
                return post(sPhotos, new JSONObject().put("message", params.getString("message"))
                        .put("tags", new JSONArray(params.getString("tags", "[]")))
                        .put("bytes", source == null ? 0 : source.length));
            }
            default:
                throw new JSONException("unknown path " + path);
        }
    }

    private static JSONObject answerObject(String id, Bundle params, HttpMethod method) throws JSONException {
        if (sUsers.containsKey(id) && method == HttpMethod.GET) {
            return sUsers.get(id);
        }
        JSONObject event = found(sEvents, id);
        if (method == HttpMethod.GET) {
            return event;
        }
        if (!sMe.equals(event.getJSONObject("owner").getString("id"))) {
            throw new JSONException("only the owner may change event " + id);
        }
        if (method == HttpMethod.DELETE) {
            removeEvent(id);
        } else {
            edit(event, params);
        }
        return new JSONObject().put("success", true);
    }

    private static void edit(JSONObject event, Bundle params) throws JSONException {
        for (String key : new String[] { "name", "description", "start_time", "end_time", "is_date_only", "privacy_type" }) {
            if (params.containsKey(key)) {
                event.put(key, params.get(key));
            }
        }
        if (params.containsKey("start_time") && !params.containsKey("end_time")) {
            event.remove("end_time");
        }
    }

    /** My events with my rsvp_status, in the since/until window (Unix seconds) when given. */
    private static JSONArray myEvents(String status, Bundle params) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject event : sEvents.values()) {
            JSONObject member = getInvited(event.getString("id")).get(sMe);
            if (member == null || (status != null && !status.equals(member.getString("rsvp_status")))) {
                continue;
            }
            long start = parseTime(event.optString("start_time"));
            long end = event.has("end_time") ? parseTime(event.getString("end_time")) : start;
            if (params.containsKey("since") && (end < params.getLong("since") * 1000 || start > params.getLong("until") * 1000)) {
                continue;
            }
            data.put(new JSONObject(event.toString()).put("rsvp_status", member.getString("rsvp_status")));
        }
        return data;
    }

    private static long parseTime(String time) throws JSONException {
        try {
            return new SimpleDateFormat(time.length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ssZ").parse(time).getTime();
        } catch (ParseException e) {
            throw new JSONException("bad time " + time);
        }
    }

    private static JSONObject post(List<JSONObject> list, JSONObject item) throws JSONException {
        item.put("id", sMe + "_" + sNextId++);
        list.add(item);
        return new JSONObject().put("id", item.getString("id"));
    }

    private static <V> V found(Map<String, V> map, String id) throws JSONException {
        V v = map.get(id);
        if (v == null) {
            throw new JSONException("unknown object " + id);
        }
        return v;
    }
}
