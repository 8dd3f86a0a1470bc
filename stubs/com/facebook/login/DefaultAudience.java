// Stand-in for Facebook's audience setting of new posts.
package com.facebook.login;

public enum DefaultAudience {
    NONE
}
