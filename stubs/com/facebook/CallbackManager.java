// Stand-in for the Facebook share service (com.facebook SDK): no network call; it answers as an unavailable share service would. Written from this app's calls.
package com.facebook;

/** Routes results back to registered callbacks; with no share service there are none to route. */
public interface CallbackManager {
    /**
     * The SDK's CallbackManager also has onActivityResult; this one has no methods.
     */
    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
