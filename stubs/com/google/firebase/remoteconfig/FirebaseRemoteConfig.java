// Stand-in for Firebase Remote Config (no registry serves it): there is no config server and no
// defaults are set locally, so every flag reads false.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores the key, unlike Firebase, which returns the fetched or default value.
     */
    public boolean getBoolean(String key) {
        return false;
    }
}
