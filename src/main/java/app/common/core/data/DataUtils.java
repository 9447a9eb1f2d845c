/*
 * Builds OkHttp clients and stores each YouTube type's next-page token and syncing flag. Keys
 * carry the type id, so two types never share paging state.
 */
package app.common.core.data;

import android.content.Context;
import android.preference.PreferenceManager;

import app.feed.core.data.HttpClientFactory;

import okhttp3.OkHttpClient;

/** Per-type paging state of the YouTube listings, kept in the default SharedPreferences. */
public class DataUtils {

    public static OkHttpClient createHttpClient(boolean followRedirects, int connectTimeoutSeconds,
                                                int readTimeoutSeconds) {
        return HttpClientFactory.createClient(followRedirects, connectTimeoutSeconds, readTimeoutSeconds);
    }

    /** The stored next-page token of a type, "" when there is none. */
    public static String getNextPageToken(Context context, int typeId) {
        // Keys are per type: typeId 7 reads "next_page_token_7", the same key saveNextPageToken
        // writes.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("next_page_token_" + typeId, "");
    }

    public static void saveNextPageToken(Context context, int typeId, String token) {
        // apply() writes to disk in the background, but the next read in this process already sees
        // the new token.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("next_page_token_" + typeId, token).apply();
    }

    public static void setSyncing(Context context, int typeId, boolean syncing) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("is_syncing_" + typeId, syncing).apply();
    }
}
