/*
 * A MoPub interstitial listener tied to one activity; here only the loaded event is acted on.
 */
package app.shared.core;

import android.app.Activity;

import com.mopub.mobileads.MoPubInterstitial;

/** Shows the interstitial once it has loaded, while its screen is still up. */
public class AdListener implements MoPubInterstitial.InterstitialAdListener {

    private final Activity activity;

    public AdListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        // Skipped while the activity is finishing, so no ad appears as that screen closes.
        if (!activity.isFinishing())
            interstitial.show();
    }
}
