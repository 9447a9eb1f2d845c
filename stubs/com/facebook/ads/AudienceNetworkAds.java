// Stand-in for Facebook Audience Network's SDK entry point (no registry serves it): it only marks
// itself initialised and tells the listener so; it serves no ads.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    private static boolean initialized;

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    /**
     * Only sets the flag, which isInitialized then reports at once, unlike Audience Network, whose
     * isInitialized reports true only once its setup has finished.
     */
    public static void initialize(Context context) {
        initialized = true;
    }

    public static class InitSettingsBuilder {
        private InitListener listener;

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        public void initialize() {
            initialized = true;
            if (listener != null)
                listener.onInitialized(new InitResult("Initialized (stand-in, no ads)"));
        }
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static class InitResult {
        private final String message;

        public InitResult(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
