// Stand-in for the MoPub SDK's initialisation listener (no registry serves it).
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
