/*
 * Shows at launch, starts loading an interstitial ad, and runs a one-shot reset of stored state
 * before handing off. LoadDataTask does the work off the main thread: it initialises startup data
 * and preferences, disables every known feed and refreshes feeds. It then queues a further reset
 * of channels, history, search and settings on a thread pool. When doInBackground returns,
 * onPostExecute schedules work and then either opens a launchURL extra in a viewer or starts
 * MainActivity in a fresh task, finishing the splash either way.
 */
package com.quarerio.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.quarerio.tv.ui.activities.MainActivity;
import com.mopub.mobileads.MoPubInterstitial;

import app.feed.core.WorkScheduler;
import app.shared.core.AdListener;
import app.shared.core.Startup;
import app.shared.core.data.EntryRepository;
import app.shared.core.data.Preferences;
import app.shared.core.data.model.Channel;
import app.shared.core.data.model.Feed;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SplashScreen extends AppCompatActivity {

    public MoPubInterstitial interstitial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With readAgain false, the XML defaults are applied only when they have not been read
        // before, so values already stored are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        this.interstitial = new MoPubInterstitial(this, getResources().getString(R.string.mopub_interstitial));
        this.interstitial.load();
        this.interstitial.setInterstitialAdListener(new AdListener(this));

        // The task holds the activity only weakly, so a destroyed splash can be collected while
        // the work is still running.
        LoadDataTask loadDataTask = new LoadDataTask(SplashScreen.this);
        loadDataTask.execute();
    }

    public static class LoadDataTask extends AsyncTask<Void, Void, Void> {

        public WeakReference<SplashScreen> screenRef;

        public LoadDataTask(SplashScreen screen) {
            screenRef = new WeakReference<>(screen);
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // If the screen was collected or is finishing, the whole reset is skipped and
                // nothing below runs.
                Activity activity = screenRef.get();
                if (activity == null || activity.isFinishing())
                    return null;

                Context context = activity.getApplicationContext();

                // The cast relies on the application class being MyApplication; a failure lands in
                // the outer catch and skips every step that follows.
                EntryRepository repository = ((MyApplication) context).getDataRepository();

                Startup.init(context);
                Preferences.initDefaults(context);

                // These preference writes run in order before any repository work. setLoaded marks
                // the reset as done even if the feed steps below then fail.
                Preferences.setSyncEnabled(context, false);
                Preferences.setLastUrl(context, "");
                Preferences.setSelectedNavItem(context, R.id.nav_all_items);

                Preferences.setLoaded(context, true);

                try {
                    // Every feed is disabled and given order 0. Each repository step has its own
                    // catch, so one failing step does not stop the next.
                    final List<Feed> feeds = repository.getFeeds();
                    if (!feeds.isEmpty())
                        for (Feed feed : feeds) {
                            Preferences.setFeedEnabled(context, feed.id, false);
                            Preferences.setFeedOrder(context, feed.id, 0);
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    repository.refreshFeeds();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ExecutorService databaseExecutor = Executors.newSingleThreadExecutor();
                ExecutorService backgroundExecutor = Executors.newFixedThreadPool(3);
                Handler mainThreadHandler = new Handler(Looper.getMainLooper());

                // The queued task runs apart from this method: doInBackground can return, and
                // onPostExecute can start MainActivity, while channels, history and settings are
                // still being reset.
                backgroundExecutor.execute(() -> {
                    Preferences.setUpdating(context, false);

                    try {
                        repository.clearStaleEntries();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        List<Channel> channels = repository.getChannels();
                        if (!channels.isEmpty())
                            for (Channel channel : channels) {
                                Preferences.setFeedTitle(context, channel.id, "");
                                Preferences.setChannelEnabled(context, channel.id, false);
                                Preferences.setChannelOrder(context, channel.id, 0);
                            }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        repository.clearHistory();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        Preferences.setSearchQuery(context, "");
                        Preferences.setTutorialDone(context, false);

                        repository.resetSettings();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                // shutdown lets the already queued task run to the end but accepts no new tasks,
                // so the pool's threads can exit afterwards.
                backgroundExecutor.shutdown();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // Rechecked because the activity may have finished while the background work ran.
            Activity activity = screenRef.get();
            if ((activity == null) || activity.isFinishing())
                return;

            Context context = activity.getApplicationContext();

            try {
                WorkScheduler.scheduleWork(context);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Only an extra whose key is exactly launchURL and whose value prints as a
                // non-empty string is used. It opens an ACTION_VIEW for that parsed URI and
                // returns before MainActivity is started. Other keys are passed over, and any
                // exception falls through to MainActivity.
                if ((activity.getIntent() != null) && (activity.getIntent().getExtras() != null)) {
                    Set<String> keySet = activity.getIntent().getExtras().keySet();
                    for (String key : keySet) {
                        Object value = activity.getIntent().getExtras().get(key);
                        if (!TextUtils.isEmpty(key) && key.equals("launchURL") && (value != null) && !TextUtils.isEmpty(value.toString())) {
                            Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(value.toString()));
                            activity.startActivity(launchIntent);
                            activity.finish();
                            return;
                        }
                    }
                }
            } catch (Exception ignore) {
            }

            Intent intent = new Intent();
            // CLEAR_TASK together with NEW_TASK replaces the whole task, so Back from MainActivity
            // does not return to the splash.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setClass(activity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivity(intent);
            activity.finish();
        }
    }

}
