// Stand-in for the MoPub SDK's entry point (no registry serves it): initialisation finishes at
// once; it serves no ads.
package com.mopub.common;

import android.content.Context;

public class MoPub {

    /**
     * Ignores the context and configuration.
     */
    public static void initializeSdk(Context context, SdkConfiguration configuration,
                                     SdkInitializationListener listener) {
        if (listener != null)
            listener.onInitializationFinished();
    }
}
