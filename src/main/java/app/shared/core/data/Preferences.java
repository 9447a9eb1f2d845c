/*
 * Stores single values of app state in the default SharedPreferences. Each static setter opens its
 * own editor, writes one key and calls apply(), so readers in this process see the value at once
 * while the disk write happens in the background. Values for a particular feed or channel use a
 * fixed prefix followed by the numeric id, so every id gets its own key. initDefaults writes the
 * settings screen's declared defaults, and reads that depend on those defaults need it to have run
 * first.
 */
package app.shared.core.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quarerio.tv.R;

/** The app's state kept in the default SharedPreferences; ids get a key of their own. */
public class Preferences {

    /**
     * Gets a new editor on every call, so no two setters are ever batched into one write.
     */
    private static SharedPreferences.Editor edit(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    /** Writes the defaults of the settings screen that are not yet stored. */
    public static void initDefaults(Context context) {
        // With readAgain false, Android skips this whole pass once defaults have been set before,
        // so stored values are never overwritten, and defaults added to the XML later are not
        // written either.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
    }

    public static void setSyncEnabled(Context context, boolean enabled) {
        edit(context).putBoolean("sync_enabled", enabled).apply();
    }

    public static void setLastUrl(Context context, String url) {
        edit(context).putString("last_url", url).apply();
    }

    public static void setSelectedNavItem(Context context, int itemId) {
        edit(context).putInt("selected_nav_item", itemId).apply();
    }

    public static void setLoaded(Context context, boolean loaded) {
        edit(context).putBoolean("loaded", loaded).apply();
    }

    public static void setUpdating(Context context, boolean updating) {
        edit(context).putBoolean("updating", updating).apply();
    }

    public static void setSearchQuery(Context context, String query) {
        edit(context).putString("search_query", query).apply();
    }

    public static void setTutorialDone(Context context, boolean done) {
        edit(context).putBoolean("tutorial_done", done).apply();
    }

    public static void setFeedEnabled(Context context, long feedId, boolean enabled) {
        // Key example: feed 5 gives feed_enabled_5. A negative id keeps its minus sign, as in
        // feed_enabled_-5.
        edit(context).putBoolean("feed_enabled_" + feedId, enabled).apply();
    }

    public static void setFeedOrder(Context context, long feedId, int order) {
        edit(context).putInt("feed_order_" + feedId, order).apply();
    }

    public static void setFeedTitle(Context context, long id, String title) {
        edit(context).putString("feed_title_" + id, title).apply();
    }

    public static void setChannelEnabled(Context context, long channelId, boolean enabled) {
        edit(context).putBoolean("channel_enabled_" + channelId, enabled).apply();
    }

    public static void setChannelOrder(Context context, long channelId, int order) {
        edit(context).putInt("channel_order_" + channelId, order).apply();
    }
}
