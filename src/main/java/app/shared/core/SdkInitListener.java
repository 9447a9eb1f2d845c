/*
 * Logs at debug level that the MoPub SDK finished initializing, naming the app's package from the
 * context it was given.
 */
package app.shared.core;

import android.content.Context;
import android.util.Log;

import com.mopub.common.SdkInitializationListener;

public class SdkInitListener implements SdkInitializationListener {

    private final Context context;

    public SdkInitListener(Context context) {
        this.context = context;
    }

    @Override
    public void onInitializationFinished() {
        Log.d("MoPub", "SDK initialized for " + context.getPackageName());
    }
}
