/*
 * Stand-in for the Facebook SDK 3.x Request (com.facebook). The Graph API is not rebuilt here: the
 * "me" request answers the user the session was opened for (system property facebook.user,
 * "id,first name,last name,email"); the friends request answers the users named by the system
 * property facebook.friends ("id,name;id,name"; none when unset). A session that is not open gets
 * an error and no user(s). executeAsync delivers the answer on the main looper.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Session session;

    private final GraphUserCallback userCallback;

    private final GraphUserListCallback listCallback;

    private Request(Session session, GraphUserCallback userCallback, GraphUserListCallback listCallback) {
        this.session = session;
        this.userCallback = userCallback;
        this.listCallback = listCallback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback, null);
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, null, callback);
    }

    /**
     * Returns nothing here, whereas the SDK 3.x executeAsync returns the RequestAsyncTask that
     * runs the request.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    private void execute() {
        String user = session != null && session.isOpened() ? session.user : null;
        Response response = new Response(user == null ? new FacebookRequestError("Session is not open") : null);
        if (userCallback != null) {
            userCallback.onCompleted(user == null ? null : me(user), response);
        } else if (listCallback != null) {
            listCallback.onCompleted(user == null ? null : friends(System.getProperty("facebook.friends")), response);
        }
    }

    private static GraphUser me(String user) {
        String[] f = (user + ",,,").split(",", -1);
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("id", f[0].trim());
        put(p, "first_name", f[1]);
        put(p, "last_name", f[2]);
        put(p, "name", f[1].trim() + " " + f[2].trim());
        put(p, "email", f[3]);
        return new User(p);
    }

    private static List<GraphUser> friends(String friends) {
        List<GraphUser> users = new ArrayList<GraphUser>();
        if (friends == null) {
            return users;
        }
        for (String friend : friends.split(";")) {
            if (friend.trim().length() == 0) {
                continue;
            }
            String[] f = (friend + ",").split(",", -1);
            Map<String, Object> p = new HashMap<String, Object>();
            p.put("id", f[0].trim());
            put(p, "name", f[1]);
            users.add(new User(p));
        }
        return users;
    }

    private static void put(Map<String, Object> p, String key, String value) {
        if (value.trim().length() > 0) {
            p.put(key, value.trim());
        }
    }

    private static final class User implements GraphUser {

        private final Map<String, Object> properties;

        User(Map<String, Object> properties) {
            this.properties = properties;
        }

        public String getId() {
            return (String) properties.get("id");
        }

        public String getName() {
            return (String) properties.get("name");
        }

        public String getFirstName() {
            return (String) properties.get("first_name");
        }

        public String getMiddleName() {
            return (String) properties.get("middle_name");
        }

        public String getLastName() {
            return (String) properties.get("last_name");
        }

        public String getBirthday() {
            return (String) properties.get("birthday");
        }

        public Object getProperty(String propertyName) {
            return properties.get(propertyName);
        }
    }
}
