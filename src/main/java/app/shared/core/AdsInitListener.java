/*
 * Logs the Audience Network SDK's initialization message at debug level, whatever the result.
 */
package app.shared.core;

import android.util.Log;

import com.facebook.ads.AudienceNetworkAds;

public class AdsInitListener implements AudienceNetworkAds.InitListener {

    @Override
    public void onInitialized(AudienceNetworkAds.InitResult result) {
        Log.d("AudienceNetwork", result.getMessage());
    }
}
