/*
 * Turns JSON Feed text into FeedEntry rows: both entry points reduce their input to one string and
 * share a single parser. Missing fields become empty strings and an unreadable date becomes 0. An
 * absent items array or an item that isn't an object fails the whole parse with JSONException.
 */
package app.feed.core.parser;

import app.common.core.util.DateUtils;
import app.feed.core.data.model.FeedEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;

/** Items of a JSON Feed (1.0 or 1.1); text a feed leaves out is "". */
public class JsonFeedParser {

    public List<FeedEntry> parseStream(long sourceId, InputStream stream) throws IOException, JSONException {
        // Reads the stream to its end as UTF-8 and does not close it.
        return parse(sourceId, Okio.buffer(Okio.source(stream)).readUtf8());
    }

    public List<FeedEntry> parseDocument(long sourceId, Document document) throws JSONException {
        // wholeText takes the document's raw text, which must be the JSON itself.
        return parse(sourceId, document.wholeText());
    }

    private List<FeedEntry> parse(long sourceId, String json) throws JSONException {
        JSONArray items = new JSONObject(json).getJSONArray("items");
        List<FeedEntry> entries = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONArray authors = item.optJSONArray("authors");
            // The 1.1 authors array wins over the 1.0 author object, and only its first author is
            // kept.
            JSONObject author = authors != null ? authors.optJSONObject(0) : item.optJSONObject("author");
            JSONArray tags = item.optJSONArray("tags");
            entries.add(new FeedEntry(0, sourceId,
                    item.optString("title"),
                    item.optString("summary"),
                    author == null ? "" : author.optString("name"),
                    DateUtils.parseDate(item.optString("date_published"), true),
                    item.optString("url", item.optString("external_url")),
                    item.optString("image", item.optString("banner_image")),
                    tags == null ? "" : tags.optString(0),
                    item.optString("content_html", item.optString("content_text")),
                    0, 0, 0));
        }
        return entries;
    }
}
