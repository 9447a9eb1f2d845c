/*
 * Syncs YouTube channel and playlist content into the local Room database from a WorkManager
 * worker. In video mode (the default when is_type_video is absent), doWork builds a channel-videos
 * or playlist-items URL for one type, optionally continuing from a stored next-page token.
 * fetchVideoIds then collects that page's video ids and stores the following token, and syncVideos
 * fetches details for all ids in one request and inserts new rows or refreshes existing ones; the
 * type's syncing flag is cleared afterwards. In type mode, doWork splits the stored types into
 * channel ids and playlist ids and enqueues two asynchronous requests. syncVideoTitles takes such
 * a channels or playlists response and rewrites each stored type's title and channel flag.
 */
package com.quarerio.tv.service;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quarerio.tv.MyApplication;

import app.common.core.AppConfig;
import app.common.core.data.DataUtils;
import app.shared.core.data.EntryRepository;
import app.common.core.data.dao.YoutubeTypeDao_Impl;
import app.common.core.data.dao.YoutubeVideoDao_Impl;
import app.common.core.data.entity.YoutubeType;
import app.common.core.data.entity.YoutubeVideo;
import app.common.core.network.TypeSyncCallback;
import app.common.core.util.DateUtils;
import app.common.core.util.YoutubeUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeTypeSyncWorker extends Worker {

    public YoutubeTypeSyncWorker(Context context,
                                 WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            Context context = getApplicationContext();
            // The application context must be MyApplication; any other type makes the cast throw,
            // and the outer catch turns that into failure.
            EntryRepository repository = ((MyApplication) context).getDataRepository();
            OkHttpClient client = DataUtils.createHttpClient(true, 15, 20);
            // Dispatcher limits apply only to enqueued calls, so they bound the two asynchronous
            // type requests below, not the synchronous execute() calls made in video mode.
            if (AppConfig.isRequestLimitEnabled()) {
                client.dispatcher().setMaxRequests(AppConfig.getMaxRequests());
            }
            // A missing key defaults to true, so work enqueued without this flag syncs videos for
            // a single type.
            boolean isTypeVideo = getInputData().getBoolean("is_type_video", true);
            List<YoutubeType> types;
            if (isTypeVideo) {
                int typeId = 0;
                // Read from the raw map so that a missing or non-Integer "id" leaves typeId at 0
                // instead of failing.
                Object id = getInputData().getKeyValueMap().get("id");
                if (id instanceof Integer) {
                    typeId = (Integer) id;
                }
                // Combined with isChannel, this selects the channel or playlist whose videos are
                // listed.
                String uniqueId = getInputData().getString("unique_id");
                boolean isChannel = getInputData().getBoolean("is_channel", true);
                boolean isLoadMore = getInputData().getBoolean("is_load_more", false);
                String videoUrl = "";
                // When no token is stored, videoUrl stays empty. buildRequest then fails on the
                // unparsable URL, the catch below absorbs the error, and the worker still clears
                // the syncing flag and succeeds, so a load-more past the last page fetches
                // nothing.
                if (isLoadMore) {
                    String nextPageToken = DataUtils.getNextPageToken(context, typeId);
                    if (!TextUtils.isEmpty(nextPageToken)) {
                        if (isChannel) {
                            videoUrl = YoutubeUtils.buildChannelVideosUrl(uniqueId, nextPageToken, true);
                        } else {
                            videoUrl = YoutubeUtils.buildPlaylistItemsUrl(uniqueId, nextPageToken, true);
                        }
                    }
                } else {
                    // A first-page load passes an empty token and false, instead of the stored
                    // token and true used for a load-more.
                    if (isChannel) {
                        videoUrl = YoutubeUtils.buildChannelVideosUrl(uniqueId, "", false);
                    } else {
                        videoUrl = YoutubeUtils.buildPlaylistItemsUrl(uniqueId, "", false);
                    }
                }
                List<String> videoIds;
                try {
                    // isChannel selects the parser: channel results carry the video id under "id",
                    // and playlist items carry it under "contentDetails".
                    videoIds = fetchVideoIds(context, client, typeId, videoUrl, isChannel);
                    // All ids from the page are joined into one comma-separated list, e.g. a, b, c
                    // becomes "a,b,c", so a single details request covers the whole page; an empty
                    // page skips that request.
                    if (!videoIds.isEmpty()) {
                        String detailsUrl = YoutubeUtils.buildVideosUrl(TextUtils.join(",", videoIds));
                        syncVideos(repository, client, typeId, detailsUrl);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This runs on every path through this branch that reaches it, which keeps the
                // type from staying marked as syncing after a failed fetch.
                DataUtils.setSyncing(context, typeId, false);
                return ListenableWorker.Result.success();
            } else {
                types = repository.getVideoTypes();
                // With no stored types there is nothing to query, and the work reports failure.
                if (types.isEmpty()) {
                    return ListenableWorker.Result.failure();
                } else {
                    List<String> channelIds = new ArrayList<>();
                    List<String> playlistIds = new ArrayList<>();
                    for (YoutubeType type : types) {
                        // The stored flag is an int where 1 means channel and any other value
                        // means playlist.
                        boolean isChannel = type.isChannel == 1;
                        if (isChannel) {
                            channelIds.add(type.uniqueId);
                        } else {
                            playlistIds.add(type.uniqueId);
                        }
                    }
                    String channelsUrl = YoutubeUtils.buildChannelsUrl(TextUtils.join(",", channelIds));
                    String playlistsUrl = YoutubeUtils.buildPlaylistsUrl(TextUtils.join(",", playlistIds));
                    // Both requests are always enqueued and run asynchronously on the client's
                    // dispatcher. The worker returns success right away, before either response
                    // arrives, and each callback receives the worker, its URL, the context and the
                    // repository.
                    client.newCall(buildRequest(channelsUrl))
                            .enqueue(new TypeSyncCallback(this, channelsUrl, context, repository));
                    client.newCall(buildRequest(playlistsUrl))
                            .enqueue(new TypeSyncCallback(this, playlistsUrl, context, repository));
                    return ListenableWorker.Result.success();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ListenableWorker.Result.failure();
        }
    }

    /**
     * Fetches full details for a comma-separated set of videos in one synchronous call and turns
     * each item into a YoutubeVideo tagged with typeId. Videos not yet stored for this type are
     * inserted, and those already present are refreshed; inserts and updates each run in their own
     * transaction, inserts first. An unsuccessful response writes nothing.
     */
    public final void syncVideos(EntryRepository repository, OkHttpClient client,
                                 int typeId, String detailsUrl) {
        try {
            List<YoutubeVideo> youtubeVideos = new ArrayList<>();
            Call call = client.newCall(buildRequest(detailsUrl));
            Response response = call.execute();
            if (response.isSuccessful()) {
                // One grouping formatter is created per response and reused for every item's view
                // count.
                DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
                // Reading the body as a string consumes it and closes the response.
                JSONObject jsonObject = new JSONObject(response.body().string());
                JSONArray jsonArray = jsonObject.getJSONArray("items");
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject itemObject = jsonArray.getJSONObject(i);
                        String videoId = itemObject.getString("id");
                        JSONObject snippetObject = itemObject.getJSONObject("snippet");
                        String title = snippetObject.getString("title");
                        String date = snippetObject.getString("publishedAt");
                        String thumbUrl = YoutubeUtils.getThumbUrl(snippetObject, videoId);
                        long dateMillis = DateUtils.parseDate(date, true);
                        String channel = "";
                        // The channel title is optional, and an absent or null value leaves it as
                        // an empty string.
                        if (!snippetObject.isNull("channelTitle")) {
                            channel = snippetObject.getString("channelTitle");
                        }
                        String duration = "";
                        if (!itemObject.isNull("contentDetails")) {
                            JSONObject contentDetails = itemObject.getJSONObject("contentDetails");
                            if (!contentDetails.isNull("duration")) {
                                String d = contentDetails.getString("duration");
                                if (!TextUtils.isEmpty(d)) {
                                    d = DateUtils.formatDuration(d);
                                    // Drops a single leading zero from the first field of the
                                    // formatted duration, e.g. "05:30" becomes "5:30", while
                                    // "00:45" becomes "0:45".
                                    String[] durationArr = TextUtils.split(d, "\\:");
                                    if (durationArr[0].startsWith("0")) {
                                        d = d.substring(1);
                                    }
                                    duration = d;
                                }
                            }
                        }
                        String views = "";
                        if (!itemObject.isNull("statistics")) {
                            JSONObject statisticsObject = itemObject.getJSONObject("statistics");
                            if (!statisticsObject.isNull("viewCount")) {
                                // If the view count cannot be formatted, the raw count string from
                                // the response is kept.
                                views = statisticsObject.getString("viewCount");
                                if (!TextUtils.isEmpty(views)) {
                                    try {
                                        views = YoutubeUtils.formatViews(decimalFormat, views);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Any item missing its id, snippet, title or publish date throws before
                        // this line and is dropped silently by the catch below; the other items
                        // still go through.
                        youtubeVideos.add(new YoutubeVideo(typeId, videoId, title, channel,
                                date, dateMillis, duration, views, thumbUrl));
                    } catch (Exception ignored) {
                    }
                }
            } else {
                // A failed response is closed without being read, and youtubeVideos stays empty,
                // so nothing is written.
                response.close();
            }
            if (!youtubeVideos.isEmpty()) {
                List<YoutubeVideo> newItems = new ArrayList<>();
                List<YoutubeVideo> updateVideos = new ArrayList<>();
                for (YoutubeVideo video : youtubeVideos) {
                    boolean isExist = false;
                    try {
                        // If the count query throws, the video is treated as new and goes to the
                        // insert list.
                        isExist = repository.countVideos(video.typeId, video.videoId) > 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!isExist) {
                        newItems.add(video);
                    } else {
                        // Loads the stored row for this type and video id through the DAO's
                        // database, mapping each column by name, so the update below can keep the
                        // stored values; the cursor and the query object are released in finally.
                        YoutubeVideoDao_Impl dao = repository.database.youtubeVideoDao();
                        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM youtube_video WHERE type_id = ? AND video_id = ? LIMIT 1", 2);
                        query.bindLong(1, video.typeId);
                        if (video.videoId == null) {
                            query.bindNull(2);
                        } else {
                            query.bindString(2, video.videoId);
                        }
                        dao.__db.assertNotSuspendingTransaction();
                        Cursor cursor = DBUtil.query(dao.__db, query, false, null);
                        YoutubeVideo existingVideo;
                        try {
                            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                            int typeIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type_id");
                            int videoIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "video_id");
                            int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "title");
                            int channelIndex = CursorUtil.getColumnIndexOrThrow(cursor, "channel");
                            int dateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "date");
                            int dateMillisIndex = CursorUtil.getColumnIndexOrThrow(cursor, "date_millis");
                            int durationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "duration");
                            int viewsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "views");
                            int thumbUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "thumb_url");
                            if (cursor.moveToFirst()) {
                                existingVideo = new YoutubeVideo();
                                existingVideo.id = cursor.getInt(idIndex);
                                existingVideo.typeId = cursor.getInt(typeIdIndex);
                                existingVideo.videoId = cursor.getString(videoIdIndex);
                                existingVideo.title = cursor.getString(titleIndex);
                                existingVideo.channel = cursor.getString(channelIndex);
                                existingVideo.date = cursor.getString(dateIndex);
                                existingVideo.dateMillis = cursor.getLong(dateMillisIndex);
                                existingVideo.duration = cursor.getString(durationIndex);
                                existingVideo.views = cursor.getString(viewsIndex);
                                existingVideo.thumbUrl = cursor.getString(thumbUrlIndex);
                            } else {
                                existingVideo = null;
                            }
                        } finally {
                            cursor.close();
                            query.release();
                        }
                        // Keeps the stored id, type, video id and duration; refreshes the rest
                        updateVideos.add(new YoutubeVideo(existingVideo.id,
                                existingVideo.typeId, existingVideo.videoId, video.title, video.channel, video.date,
                                video.dateMillis, existingVideo.duration, video.views, video.thumbUrl));
                    }
                }
                // All new videos are inserted in one transaction, so a failure rolls back the
                // whole batch.
                if (!newItems.isEmpty()) {
                    YoutubeVideoDao_Impl dao = repository.database.youtubeVideoDao();
                    dao.__db.assertNotSuspendingTransaction();
                    dao.__db.beginTransaction();
                    try {
                        dao.__insertionAdapterOfYoutubeVideo.insert(newItems);
                        dao.__db.setTransactionSuccessful();
                    } finally {
                        dao.__db.endTransaction();
                    }
                }
                // Updates run in a separate transaction, after the inserts have been committed.
                if (!updateVideos.isEmpty()) {
                    YoutubeVideoDao_Impl dao = repository.database.youtubeVideoDao();
                    dao.__db.assertNotSuspendingTransaction();
                    dao.__db.beginTransaction();
                    try {
                        dao.__updateAdapterOfYoutubeVideo.handleMultiple(updateVideos);
                        dao.__db.setTransactionSuccessful();
                    } finally {
                        dao.__db.endTransaction();
                    }
                }
            }
        } catch (Throwable t) {
            // Passes checked exceptions on to the caller unchanged
            throw sneakyThrow(t);
        }
    }

    /**
     * Applies a channels or playlists list response to the stored types. Each item's id looks up
     * its stored entry, which is rebuilt with the response's title and channel flag while keeping
     * the stored id, unique id and position. All changes are then written in one transaction. An
     * unsuccessful response changes nothing.
     */
    public static void syncVideoTitles(YoutubeTypeSyncWorker youtubeTypeSyncWorker,
                                       Context context, Response response,
                                       EntryRepository repository) {
        try {
            if (response.isSuccessful()) {
                JSONObject jsonObject = new JSONObject(response.body().string());
                JSONArray jsonArray = jsonObject.getJSONArray("items");
                List<YoutubeType> updateTypes = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject itemObject = jsonArray.getJSONObject(i);
                        JSONObject snippetObject = itemObject.getJSONObject("snippet");
                        String idKey = itemObject.getString("id");
                        String title = "";
                        if (!snippetObject.isNull("title")) {
                            title = snippetObject.getString("title");
                        }
                        // An empty or null title falls back to the platform's "untitled" string
                        // with any angle brackets removed, and to the literal "untitled" if that
                        // lookup throws.
                        if (TextUtils.isEmpty(title)) {
                            try {
                                title = context.getString(android.R.string.untitled);
                                title = title.replaceAll("<", "").replaceAll(">", "");
                            } catch (Exception e) {
                                title = "untitled";
                            }
                        }
                        // Only a playlist kind marks the entry as not being a channel
                        boolean isChannel = true;
                        if (!itemObject.isNull("kind")) {
                            // Strips the API prefix and compares without regard to case, e.g.
                            // "youtube#playlist" becomes "playlist" and clears the channel flag.
                            String kind = itemObject.getString("kind").replace("youtube#", "");
                            if (!kind.equalsIgnoreCase("channel") && kind.equalsIgnoreCase("playlist")) {
                                isChannel = false;
                            }
                        }
                        // If no type is stored under this id and the lookup returns null, the
                        // constructor call throws and the per-item catch skips that item.
                        YoutubeType videoTypeEntry = repository.getVideoType(idKey);
                        videoTypeEntry = new YoutubeType(videoTypeEntry.id,
                                videoTypeEntry.uniqueId, title, isChannel ? 1 : 0, videoTypeEntry.position);
                        updateTypes.add(videoTypeEntry);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!updateTypes.isEmpty()) {
                    YoutubeTypeDao_Impl dao = repository.database.youtubeTypeDao();
                    dao.__db.assertNotSuspendingTransaction();
                    dao.__db.beginTransaction();
                    try {
                        dao.__updateAdapterOfYoutubeType.handleMultiple(updateTypes);
                        dao.__db.setTransactionSuccessful();
                    } finally {
                        dao.__db.endTransaction();
                    }
                }
            }
        } catch (Throwable t) {
            // Passes checked exceptions on to the caller unchanged
            throw sneakyThrow(t);
        }
    }

    /**
     * Executes the list request synchronously and returns the video ids on that page, in response
     * order. As a side effect it stores the next-page token for typeId, which a later load-more
     * reads back. Items without the expected id path are logged and skipped. A failed response
     * returns an empty list.
     */
    public final List<String> fetchVideoIds(Context context, OkHttpClient client, int typeId,
                                            String contentUrl, boolean isChannel)
            throws IOException, JSONException {
        List<String> videoIds = new ArrayList<>();
        Call contentCall = client.newCall(buildRequest(contentUrl));
        Response contentResponse = contentCall.execute();
        if (contentResponse.isSuccessful()) {
            JSONObject jsonObject = new JSONObject(contentResponse.body().string());
            String oldToken = DataUtils.getNextPageToken(context, typeId);
            if (!jsonObject.isNull("nextPageToken")) {
                String nextPageToken = jsonObject.getString("nextPageToken").trim();
                // The token is saved only when it differs from the stored one, ignoring case.
                if (!oldToken.equalsIgnoreCase(nextPageToken)) {
                    DataUtils.saveNextPageToken(context, typeId, nextPageToken);
                }
            } else {
                // A response without nextPageToken means the last page, so the stored token is
                // cleared and a later load-more builds no URL.
                DataUtils.saveNextPageToken(context, typeId, "");
            }
            JSONArray jsonArray = jsonObject.getJSONArray("items");
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // Channel results hold the id under id.videoId, so entries that are not videos
                    // lack that field, throw, and are skipped.
                    if (isChannel) {
                        JSONObject itemObject = jsonArray.getJSONObject(i);
                        JSONObject idObject = itemObject.getJSONObject("id");
                        String videoId = idObject.getString("videoId");
                        videoIds.add(videoId);
                    } else {
                        JSONObject itemObject = jsonArray.getJSONObject(i);
                        JSONObject contentDetailsObject = itemObject.getJSONObject("contentDetails");
                        String videoId = contentDetailsObject.getString("videoId");
                        videoIds.add(videoId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // On failure the response is closed and the empty list makes the caller skip the
            // details request.
            contentResponse.close();
        }
        return videoIds;
    }

    public final Request buildRequest(String url) {
        // HttpUrl.parse returns null for an empty or malformed URL, and requireNonNull turns that
        // into a NullPointerException instead of building a request; the built request is a plain
        // GET.
        HttpUrl httpUrl = HttpUrl.parse(url);
        return new Request.Builder()
                .url(Objects.requireNonNull(httpUrl))
                .build();
    }

    // Rethrows any throwable without wrapping it or declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates as is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(t) so the
        // compiler accepts the method's end.
        throw (T) thrown;
    }
}
