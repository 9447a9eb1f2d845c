/*
 * Turns RSS 2.0 items and Atom entries into FeedEntry rows with jsoup selectors, choosing element
 * names by each entry's format. The stream entry point parses with jsoup's XML parser, and then
 * both paths share parseDocument. Any missing element or attribute reads as an empty string.
 */
package app.feed.core.parser;

import app.common.core.util.DateUtils;
import app.feed.core.data.model.FeedEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/** Entries of an RSS 2.0 or Atom feed; text a feed leaves out is "". */
public class XmlFeedParser {

    public List<FeedEntry> parseStream(long sourceId, InputStream stream) throws IOException {
        // A null charset lets jsoup detect the encoding from the document itself.
        return parseDocument(sourceId, Jsoup.parse(stream, null, "", Parser.xmlParser()));
    }

    public List<FeedEntry> parseDocument(long sourceId, Document document) {
        List<FeedEntry> entries = new ArrayList<>();
        for (Element item : document.select("item, entry")) {
            boolean isAtom = item.tagName().equals("entry");
            String description = text(item, isAtom ? "summary" : "description");
            // content|encoded is jsoup's selector form of the namespaced content:encoded tag.
            String content = text(item, isAtom ? "content" : "content|encoded");
            String pubDate = text(item, "pubDate");
            String isoDate = text(item, "published");
            if (isoDate.isEmpty())
                isoDate = text(item, "updated, dc|date");
            // RSS pubDate is RFC 822 and wins when present; otherwise Atom's published, then
            // updated or dc:date, is read as ISO-8601, and no date at all gives 0.
            long publishedAt = pubDate.isEmpty()
                    ? DateUtils.parseDate(isoDate, true)
                    : DateUtils.parseDate(pubDate, false);
            entries.add(new FeedEntry(0, sourceId,
                    text(item, "title"),
                    description,
                    text(item, isAtom ? "author > name" : "author, dc|creator"),
                    publishedAt,
                    isAtom ? attr(item, "link[rel=alternate], link:not([rel])", "href") : text(item, "link"),
                    isAtom ? attr(item, "link[rel=enclosure][type^=image]", "href")
                            : attr(item, "enclosure[type^=image], media|content[url], media|thumbnail", "url"),
                    isAtom ? attr(item, "category", "term") : text(item, "category"),
                    content.isEmpty() ? description : content,
                    0, 0, 0));
        }
        return entries;
    }

    /**
     * The search covers all descendants, so the first match anywhere inside the item wins.
     */
    private static String text(Element item, String query) {
        Element element = item.selectFirst(query);
        return element == null ? "" : element.text();
    }

    private static String attr(Element item, String query, String name) {
        Element element = item.selectFirst(query);
        return element == null ? "" : element.attr(name);
    }
}
