/*
 * Stand-in for Twitter sign-in (OAuth) and the Twitter friends list; no Twitter library or API is
 * rebuilt here. signIn() signs in the user named by the system property twitter.user
 * ("id,screen name") with the token "twtoken-<id>" and the secret "twsecret-<id>", or returns null
 * (the sign-in is cancelled) when the property is unset or empty. friends() answers the users
 * named by the system property twitter.friends ("id,name;id,name"; none when unset), and throws
 * IOException when token, secret and user id are not those of the user twitter.user names.
 */
package twitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Twitter {

    public static final class Session {
        public final String userId, screenName, token, secret;

        private Session(String userId, String screenName) {
            this.userId = userId;
            this.screenName = screenName;
            this.token = "twtoken-" + userId;
            this.secret = "twsecret-" + userId;
        }
    }

    public static final class Friend {
        public final String id, name, imageUrl;

        private Friend(String id, String name) {
            this.id = id;
            this.name = name;
            this.imageUrl = null;
        }
    }

    private Twitter() {
    }

    public static Session signIn() {
        String user = System.getProperty("twitter.user");
        if (user == null || user.trim().length() == 0) {
            return null;
        }
        String[] f = (user + ",").split(",", -1);
        return new Session(f[0].trim(), f[1].trim());
    }

    public static List<Friend> friends(String token, String secret, String userId) throws IOException {
        Session user = signIn();
        if (user == null || !user.userId.equals(userId) || !user.token.equals(token) || !user.secret.equals(secret)) {
            throw new IOException("401 Unauthorized: invalid or expired token");
        }
        List<Friend> friends = new ArrayList<Friend>();
        String list = System.getProperty("twitter.friends");
        if (list != null) {
            for (String friend : list.split(";")) {
                if (friend.trim().length() > 0) {
                    String[] f = (friend + ",").split(",", -1);
                    friends.add(new Friend(f[0].trim(), f[1].trim()));
                }
            }
        }
        return friends;
    }
}
