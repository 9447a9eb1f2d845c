/*
 * Sets up process-wide services once at startup: it registers the foreground observer, creates the
 * shared AppState, starts the two ad SDKs, configures the notification library through the v1
 * builder, then starts analytics. The AppState made here is what getDataRepository hands to
 * AppDatabase, and AppDatabase keeps only the state it receives on its first call. So the
 * repository should be requested only after onCreate has run.
 */
package com.quarerio.tv;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.quarerio.tv.db.AppDatabase;
import com.facebook.ads.AudienceNetworkAds;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;

import app.shared.core.AdsInitListener;
import app.shared.core.Analytics;
import app.shared.core.AppState;
import app.shared.core.SdkInitListener;
import app.shared.core.data.EntryRepository;

import g.g.v1;

public class MyApplication extends MultiDexApplication {

    public AppState appState;

    /**
     * Every call goes through AppDatabase.getInstance, which returns the same database after the
     * first call, so appState only matters on that first request.
     */
    public EntryRepository getDataRepository() {
        return EntryRepository.create(AppDatabase.getInstance(this, appState));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppLifecycleObserver appLifecycleObserver = new AppLifecycleObserver();
        // Observing ProcessLifecycleOwner makes the foreground flag follow the whole app rather
        // than any single activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(appLifecycleObserver);

        appState = new AppState();

        // Init Ads
        if (!AudienceNetworkAds.isInitialized(this))
            AudienceNetworkAds.buildInitSettings(this)
                    .withInitListener(new AdsInitListener())
                    .initialize();
        AudienceNetworkAds.initialize(this);

        // Init MoPub SDK
        SdkConfiguration.Builder builder = new SdkConfiguration.Builder("");
        SdkConfiguration conf = builder.build();
        MoPub.initializeSdk(this, conf, new SdkInitListener(this));

        // Init OneSignal SDK
        v1.g_2 initBuilder = v1.d(this);
        initBuilder.e = false;
        initBuilder.c = new NotificationWillShowHandler();
        initBuilder.b = new NotificationOpenedHandler();
        initBuilder.i = false;
        initBuilder.j = v1.s.Notification;
        initBuilder.g_4 = false;
        v1.g_2 currentBuilder = v1.G;
        // Keep the display option of the previous builder when its flag is set
        if (currentBuilder.i) {
            initBuilder.j = currentBuilder.j;
        }
        // The new builder becomes the shared v1.G before the later steps read b and c back from
        // it. Its context is taken out and the field cleared, and that taken context drives the
        // meta-data lookup below.
        v1.G = initBuilder;
        Context builderContext = initBuilder.a;
        initBuilder.a = null;
        try {
            // Meta-data comes from the manifest's application entry. If the bundle is absent or
            // any call throws, the catch prints the trace and the rest of onCreate still runs.
            Bundle metaData = builderContext.getPackageManager()
                    .getApplicationInfo(builderContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // For a stored value ten characters long, substring(4) passes on the last six; null
            // and values of four characters or fewer go through unchanged.
            String projectNumber = metaData.getString("onesignal_google_project_number");
            // The stored project number carries a four-character prefix
            v1.a(builderContext,
                    projectNumber != null && projectNumber.length() > 4 ? projectNumber.substring(4) : projectNumber,
                    metaData.getString("onesignal_app_id"), v1.G.b, v1.G.c);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Any Exception from analytics setup is swallowed so it cannot abort application start.
        try {
            Analytics.setup();
            Analytics.getInstance().init(this, Analytics.Config.APP);
        } catch (Exception ignored) {
        }
    }

    public class NotificationOpenedHandler implements v1.q {
    }

    public class NotificationWillShowHandler implements v1.r {
    }
}
