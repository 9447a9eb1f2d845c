/*
 * An OkHttp callback that hands a channels or playlists API response, together with the context
 * and repository it was built with, to the worker's static title sync. A failed request is only
 * logged. OkHttp runs these methods on its own background threads.
 */
package app.common.core.network;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.quarerio.tv.service.YoutubeTypeSyncWorker;

import app.shared.core.data.EntryRepository;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/** Hands a channels or playlists response to the worker's title sync. */
public class TypeSyncCallback implements Callback {

    private final YoutubeTypeSyncWorker worker;
    private final String url;
    private final Context context;
    private final EntryRepository repository;

    public TypeSyncCallback(YoutubeTypeSyncWorker worker, String url, Context context,
                            EntryRepository repository) {
        this.worker = worker;
        this.url = url;
        this.context = context;
        this.repository = repository;
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        // try-with-resources closes the response and its body once the sync returns or throws.
        try (response) {
            YoutubeTypeSyncWorker.syncVideoTitles(worker, context, response, repository);
        }
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        // The URL is logged with the error; no retry happens and the sync is not called.
        Log.e("TypeSyncCallback", "Request failed: " + url, e);
    }
}
