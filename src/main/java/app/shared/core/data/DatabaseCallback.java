/*
 * A Room callback that, when the database is first created, sets AppDatabase's readyState to true
 * from the disk executor.
 */
package app.shared.core.data;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.quarerio.tv.db.AppDatabase;

import app.shared.core.AppState;

/** Marks the database ready once Room has created it. */
public class DatabaseCallback extends RoomDatabase.Callback {

    private final AppState appState;
    private final Context context;

    public DatabaseCallback(AppState appState, Context context) {
        this.appState = appState;
        this.context = context;
    }

    @Override
    public void onCreate(@NonNull SupportSQLiteDatabase db) {
        // Runs on the diskIO thread rather than inside onCreate, queued behind any disk task
        // already waiting.
        appState.diskIO.execute(() ->
                AppDatabase.getInstance(context, appState).readyState.postValue(true));
    }
}
