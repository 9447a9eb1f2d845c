/*
 * Builds request URLs for the YouTube Data API from a configurable base and key, and reads
 * thumbnails and view counts from its JSON. Every URL carries part and key first. Listing URLs
 * then add a page size of 20 and, only when loading more, the given page token.
 */
package app.common.core.util;

import java.text.DecimalFormat;

import okhttp3.HttpUrl;

import org.json.JSONObject;

/** Addresses of the YouTube Data API v3. */
public class YoutubeUtils {

    /** Settings: where the API is and the key it is called with. */
    public static String apiBaseUrl = "https://www.googleapis.com/youtube/v3/";
    public static String apiKey = "";

    private static final String PAGE_SIZE = "20";

    private static HttpUrl.Builder api(String path, String part) {
        // HttpUrl.get throws IllegalArgumentException if apiBaseUrl isn't a valid http or https
        // URL; the path is appended to the base, giving ".../v3/search".
        return HttpUrl.get(apiBaseUrl).newBuilder().addPathSegment(path)
                .addQueryParameter("part", part)
                .addQueryParameter("key", apiKey);
    }

    private static String page(HttpUrl.Builder url, String pageToken, boolean isLoadMore) {
        url.addQueryParameter("maxResults", PAGE_SIZE);
        // A first page leaves the token out, so an old stored token can't carry over into a fresh
        // listing.
        if (isLoadMore)
            url.addQueryParameter("pageToken", pageToken);
        return url.build().toString();
    }

    /** A channel's videos, newest first; items carry id.videoId. */
    public static String buildChannelVideosUrl(String channelId, String pageToken, boolean isLoadMore) {
        // Example: channel "UC1" on a first page gives
        // ".../search?part=id&key=…&channelId=UC1&type=video&order=date&maxResults=20".
        return page(api("search", "id").addQueryParameter("channelId", channelId)
                .addQueryParameter("type", "video").addQueryParameter("order", "date"), pageToken, isLoadMore);
    }

    /** A playlist's videos; items carry contentDetails.videoId. */
    public static String buildPlaylistItemsUrl(String playlistId, String pageToken, boolean isLoadMore) {
        return page(api("playlistItems", "contentDetails").addQueryParameter("playlistId", playlistId),
                pageToken, isLoadMore);
    }

    public static String buildVideosUrl(String ids) {
        // ids is sent unchanged as a single id parameter.
        return api("videos", "snippet,contentDetails,statistics").addQueryParameter("id", ids).build().toString();
    }

    public static String buildChannelsUrl(String ids) {
        return api("channels", "snippet").addQueryParameter("id", ids).build().toString();
    }

    public static String buildPlaylistsUrl(String ids) {
        return api("playlists", "snippet").addQueryParameter("id", ids).build().toString();
    }

    /** The largest thumbnail the snippet offers, else the video's standard one. */
    public static String getThumbUrl(JSONObject snippet, String videoId) {
        JSONObject thumbnails = snippet.optJSONObject("thumbnails");
        if (thumbnails != null)
            for (String size : new String[]{"maxres", "high", "medium", "default"}) {
                JSONObject thumb = thumbnails.optJSONObject(size);
                if (thumb != null && !thumb.optString("url").isEmpty())
                    return thumb.optString("url");
            }
        // This fallback is used when the snippet offers no usable thumbnail; it is built from the
        // video id alone.
        return "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg";
    }

    public static String formatViews(DecimalFormat format, String views) {
        // views must be a decimal integer; any other text makes Long.parseLong throw
        // NumberFormatException, and null throws as well.
        return format.format(Long.parseLong(views.trim()));
    }
}
