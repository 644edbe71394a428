// Stand-in for the Facebook share service (com.facebook SDK): no network call; it answers as an unavailable share service would. Written from this app's calls.
package com.facebook.share;

public interface Sharer {
    /** The outcome of a successful share. */
    final class Result {
    }
}
