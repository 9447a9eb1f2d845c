/*
 * Room database holding feeds, channels, sources, entries, history, settings and video data,
 * reached through abstract DAO getters that Room's generated subclass implements. getInstance
 * lazily builds one shared instance with DatabaseCallback attached, and readyState lets observers
 * learn when the store can be used. saveAll writes feeds before entries.
 */
package com.quarerio.tv.db;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.shared.core.AppState;
import app.shared.core.data.DatabaseCallback;
import app.shared.core.data.dao.CategoryDao;
import app.shared.core.data.dao.EntryDataSource;
import app.shared.core.data.dao.EntryDao;
import app.shared.core.data.dao.FeedDao;
import app.shared.core.data.dao.HistoryDao;
import app.shared.core.data.dao.SettingsDao;
import app.shared.core.data.dao.TrackDao;
import app.shared.core.data.model.Channel;
import app.shared.core.data.model.Feed;
import app.shared.core.data.model.History;
import app.shared.core.data.model.Setting;
import app.feed.core.data.model.FeedEntry;
import app.feed.core.data.model.FeedSource;
import app.common.core.data.dao.YoutubeTypeDao_Impl;
import app.common.core.data.dao.YoutubeVideoDao_Impl;
import app.common.core.data.entity.YoutubeType;
import app.common.core.data.entity.YoutubeVideo;

import java.util.List;

@Database(entities = {Feed.class, Channel.class, FeedSource.class, FeedEntry.class, History.class,
        Setting.class, YoutubeType.class, YoutubeVideo.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    // In this file it is set true only when the database file already existed at build time;
    // otherwise it starts with no value.
    public final MutableLiveData<Boolean> readyState;
    // volatile lets the double-checked lock in getInstance publish a fully built instance to other
    // threads.
    public static volatile AppDatabase instance;

    public AppDatabase() {
        this.readyState = new MutableLiveData<>();
    }

    public abstract FeedDao getFeedDao();

    public abstract CategoryDao getCategoryDao();

    public abstract EntryDao getEntryDao();

    public abstract EntryDataSource getFavoriteDao();

    public abstract SettingsDao getSettingsDao();

    public abstract HistoryDao getHistoryDao();

    public abstract TrackDao getTrackDao();

    public abstract YoutubeVideoDao_Impl youtubeVideoDao();

    public abstract YoutubeTypeDao_Impl youtubeTypeDao();

    // Later calls ignore both arguments and return the first instance, so the AppState passed
    // first is the one given to DatabaseCallback.
    public static AppDatabase getInstance(Context context, AppState appState) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The application context is kept so that the database never holds a reference
                    // to an Activity.
                    final Context appContext = context.getApplicationContext();
                    instance = Room
                            .databaseBuilder(appContext, AppDatabase.class, "myApp.db3")
                            .addCallback(new DatabaseCallback(appState, appContext))
                            .build();
                    // build() does not open the database, so this check only sees a file left by
                    // an earlier run. On a first install readyState stays unset here, and
                    // postValue delivers true to observers later on the main thread.
                    if (context.getApplicationContext().getDatabasePath("myApp.db3").exists())
                        instance.readyState.postValue(true);
                }
            }
        }
        return instance;
    }

    // Takes raw lists and makes two separate DAO calls with no transaction here, so feeds are
    // already written if the entry insert throws.
    public static void saveAll(AppDatabase db, List feeds, List articles) {
        db.getFeedDao().insertAll(feeds);
        db.getEntryDao().insertAll(articles);
    }
}
