// Stand-in for Facebook's access token: the token a stand-in login grants, with its permissions.
package com.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {
    private static AccessToken current;
    private final String token;
    private final Set<String> permissions;

    public AccessToken(String token, Iterable<String> permissions) {
        this.token = token;
        Set<String> granted = new HashSet<>();
        for (String p : permissions) {
            granted.add(p);
        }
        this.permissions = Collections.unmodifiableSet(granted);
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Only kept in memory in this stub; Facebook's SDK also caches the token and broadcasts the
     * change.
     */
    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    @Override
    public String toString() {
        return "AccessToken{" + token + ", " + permissions + "}";
    }
}
