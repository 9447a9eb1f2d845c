// Stand-in for MoPub's interstitial ad (no registry serves it): it serves no ads, so load() never
// makes it ready and its listener is never told of a loaded ad.
package com.mopub.mobileads;

import android.app.Activity;

public class MoPubInterstitial {

    private InterstitialAdListener listener;

    /**
     * Drops the activity and ad unit id, which MoPub's interstitial keeps for requesting ads.
     */
    public MoPubInterstitial(Activity activity, String adUnitId) {
    }

    public void load() {
    }

    public boolean show() {
        return false;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);
    }
}
