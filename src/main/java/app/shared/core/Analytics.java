/*
 * A lazily created singleton: setup creates it once, getInstance returns null until then, and init
 * stores the application context and the config.
 */
package app.shared.core;

import android.content.Context;

/** The app's analytics session: which app it is set up for. */
public class Analytics {

    public enum Config {
        APP
    }

    private static Analytics instance;

    public Context context;
    public Config config;

    public static void setup() {
        if (instance == null)
            instance = new Analytics();
    }

    public static Analytics getInstance() {
        return instance;
    }

    public void init(Context context, Config config) {
        // Keeps the application context rather than the caller's, so the singleton never holds on
        // to an activity.
        this.context = context.getApplicationContext();
        this.config = config;
    }
}
