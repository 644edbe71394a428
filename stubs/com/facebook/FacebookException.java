// Stand-in for the Facebook share service (com.facebook SDK): no network call; it answers as an unavailable share service would. Written from this app's calls.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
