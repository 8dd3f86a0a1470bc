// Stand-in for Facebook's sharer: the result type of a finished share.
package com.facebook.share;

public interface Sharer {
    final class Result {
    }
}
