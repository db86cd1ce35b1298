/*
 * Loads an RSS feed in two stages and keeps the parsed items in one shared list. First a
 * background task reads the encrypted dump of the last download from external storage and parses
 * it. On the main thread it swaps in those items if they differ from the list. Then it downloads
 * the feed through the Volley queue. If the download differs from the dump, it is saved, reparsed
 * and swapped in on the main thread. Each outcome is announced with an RssFeedLoadedEvent on the
 * default EventBus. A flag drops further loads until the network stage finishes. parseFeed walks
 * the XML with a pull parser and builds one item per closing item element.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.os.HandlerCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.RssFeedItem;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.InputStreamRequest;
import com.melvarex.utils.Log;
import com.melvarex.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RssFeedHelper extends ContextWrapper {
    /**
     * Dump file name per feed: the prefix followed by the result of Utils.md5 on the feed URL.
     * Redirects never change it, because it is always built from the original URL.
     */
    private static final String RSS_DUMP_FILE_FORMAT = "rss_dump_file_%s";

    /**
     * Element whose text is added to each item's tag list. While it is unset,
     * equalsIgnoreCase(null) is false, so no tags are collected.
     */
    private String rssTagName;
    /**
     * Shared item list, handed out as is by getRssArticleList. It is cleared and refilled only
     * inside runnables posted to the main looper, so readers on the main thread never see a
     * half-filled list.
     */
    private final List<RssFeedItem> rssFeedItemList = new ArrayList<>();
    /**
     * Set when a load starts. It is cleared only when the network stage ends: the response matches
     * the dump, new items are swapped in, or a non-redirect error occurs.
     */
    private boolean operationInProgress;

    public RssFeedHelper(final Context context) {
        super(context);
    }

    public void setRssTagName(final String rssTagName) {
        this.rssTagName = rssTagName;
    }

    /**
     * Returns the live list rather than a copy, so callers see it change after each load event.
     */
    public List<RssFeedItem> getRssArticleList() {
        return rssFeedItemList;
    }

    public void loadRssFeed(final String feedURL) {
        // A call made while a load is running returns at once, with no event posted for it.
        if (operationInProgress) {
            return;
        } else {
            operationInProgress = true;
        }

        final String feedDumpFileTitle = getFeedDumpFileTitle(feedURL);

        Utils.executeTask(() -> {
            // The dump is read and parsed off the main thread. An empty dump yields an empty local
            // list.
            final String feedDump = GenericFileUtils.readEncryptedFileFromExternalStorage(AppParameters.OFFLINE_FILES_PATH, feedDumpFileTitle);
            final List<RssFeedItem> localFeedItemList = new ArrayList<>();

            if (!Utils.isEmptyString(feedDump)) {
                localFeedItemList.addAll(parseRssFeed(feedDump.getBytes()));
            }

            HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> {
                boolean isLoadedFeedFilled = false;
                // List.equals compares element by element. If the held items already match the
                // cached ones, nothing is replaced and no cache event is posted. For example,
                // reloading a feed already in memory goes straight to the network request.
                if (!rssFeedItemList.equals(localFeedItemList)) {
                    if (!rssFeedItemList.isEmpty()) {
                        rssFeedItemList.clear();
                    }
                    rssFeedItemList.addAll(localFeedItemList);
                    isLoadedFeedFilled = true;
                }

                if (isLoadedFeedFilled) {
                    // Posted with the first flag true only when cached items replaced the list.
                    EventBus.getDefault().post(new RssFeedLoadedEvent(feedURL, true, false));
                }

                // The request starts from the main thread after the cached items are in place. The
                // dump is passed along so the response can be compared with it.
                launchRssRequest(feedURL, feedDump);
            });
        });
    }

    private String getFeedDumpFileTitle(final String feedURL) {
        return String.format(RSS_DUMP_FILE_FORMAT, Utils.md5(feedURL));
    }

    private void launchRssRequest(final String feedURL, final String feedDump) {
        launchRssRequest(feedURL, feedURL, feedDump);
    }

    /**
     * requestURL differs from feedURL only after a redirect. Events, the dump file name and the
     * compared dump always stay tied to feedURL.
     */
    private void launchRssRequest(final String feedURL, final String requestURL, final String feedDump) {
        final String feedDumpFileTitle = getFeedDumpFileTitle(feedURL);

        final InputStreamRequest request = new InputStreamRequest(requestURL, response -> {
            Utils.executeTask(() -> {
                final String responseString = new String(response);
                // Equal SHA-1 digests mean the download matches the cached dump. Nothing is
                // written or reparsed, the flag is cleared and an event with both flags false is
                // posted.
                if (TextUtils.equals(Utils.sha1(feedDump), Utils.sha1(responseString))) {
                    operationInProgress = false;
                    EventBus.getDefault().post(new RssFeedLoadedEvent(feedURL, false, false));
                } else {
                    // The new text is saved before parsing. The list swap, the flag reset and the
                    // event with the second flag true then happen together on the main thread. A
                    // response that fails to parse yields an empty list, which then replaces the
                    // shown items.
                    GenericFileUtils.saveEncryptedDataInExternalStorage(AppParameters.OFFLINE_FILES_PATH, feedDumpFileTitle, responseString);
                    final List<RssFeedItem> parsedFeedItemList = parseRssFeed(response);
                    HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> {
                        if (!rssFeedItemList.isEmpty()) {
                            rssFeedItemList.clear();
                        }
                        rssFeedItemList.addAll(parsedFeedItemList);
                        operationInProgress = false;
                        EventBus.getDefault().post(new RssFeedLoadedEvent(feedURL, false, true));
                    });
                }
            });
        }, error -> {
            final NetworkResponse networkResponse = error.networkResponse;
            // manually handle redirection
            if (networkResponse != null && (networkResponse.statusCode == 301 || networkResponse.statusCode == 302)) {
                launchRssRequest(feedURL, networkResponse.headers.get("Location"), feedDump);
            } else {
                operationInProgress = false;
                EventBus.getDefault().post(new RssFeedLoadedEvent(feedURL, false, false));
            }
        });
        // Volley's policy here is a 10 second timeout, one retry, and a backoff multiplier of 1,
        // so the retry also waits 10 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
        // Tagging by request URL lets Volley's cancelAll cancel requests for that URL.
        request.setTag(requestURL);
        GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().add(request);
    }

    /**
     * XML or I/O errors are reported to analytics and turned into an empty list, so callers never
     * see an exception.
     */
    private List<RssFeedItem> parseRssFeed(byte[] feedData) {
        try (final InputStream rssFeedStream = new ByteArrayInputStream(feedData)) {
            return parseFeed(rssFeedStream);
        } catch (IOException | XmlPullParserException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            return new ArrayList<>();
        }
    }

    /**
     * Public entry that throws parse errors instead of reporting them. It closes the given stream
     * itself after a full pass.
     */
    public List<RssFeedItem> parseFeed(final InputStream inputStream) throws XmlPullParserException, IOException {
        final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        final XmlPullParser xmlPullParser = factory.newPullParser();
        factory.setNamespaceAware(false);
        // A null encoding leaves the parser to detect the encoding from the document.
        xmlPullParser.setInput(inputStream, null);

        final List<RssFeedItem> rssArticleList = new ArrayList<>();

        // Per-item accumulators. They are reset only after an item is emitted, so any field an
        // item lacks keeps what was read since the previous reset.
        String guid = "";
        String type = "";
        String subtitle = "";
        String title = "";
        String author = "";
        String authorDescription = "";
        String description = "";
        int commentsCount = 0;
        String commentsURL = "";
        String imageLink = "";
        String articleLink = "";
        String articleFreeLink = "";
        String articlePaidLink = "";
        String mediaUrl = "";
        String duration = "";
        String accessPermission = "";
        // True between the start and end of an image element. Inside it, title and link are
        // ignored and url sets the image link.
        boolean insideImage = false;
        long timeStamp = 0;
        final List<String> tagList = new ArrayList<>();

        // Holds the most recent TEXT event. Each end tag reads whatever text came last before it.
        String text = "";
        int eventType = xmlPullParser.getEventType();
        String tagName;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Null for TEXT events, but it is used only in the tag cases.
            tagName = xmlPullParser.getName();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (tagName.equalsIgnoreCase("image")) {
                        insideImage = true;
                    } else if (tagName.equalsIgnoreCase("enclosure")) {
                        // Its attributes are read at the start tag, the only event that has them.
                        String enclosureType = xmlPullParser.getAttributeValue("", "type");
                        final String enclosureURL = xmlPullParser.getAttributeValue("", "url");
                        if (!Utils.isEmptyString(enclosureType)) {
                            enclosureType = enclosureType.trim();
                            // Matched by substring on the MIME type, so "image/jpeg" sets the
                            // image link and "audio/mpeg" sets the media URL. Other types are
                            // ignored.
                            if (enclosureType.contains("image")) {
                                imageLink = enclosureURL.trim();
                            } else if (enclosureType.contains("audio")) {
                                mediaUrl = enclosureURL.trim();
                            }
                        }
                    }
                    break;
                case XmlPullParser.TEXT:
                    text = xmlPullParser.getText();
                    break;

                case XmlPullParser.END_TAG:
                    if (tagName.equalsIgnoreCase("guid")) {
                        guid = text.trim();
                    } else if (tagName.equalsIgnoreCase("type")) {
                        type = text.trim();
                    } else if (tagName.equalsIgnoreCase(rssTagName)) {
                        tagList.add(text.trim());
                    } else if (tagName.equalsIgnoreCase("title")) {
                        if (!insideImage) {
                            title = text.trim();
                        }
                    } else if (tagName.equalsIgnoreCase("subtitle")) {
                        subtitle = text.trim();
                    } else if (tagName.equalsIgnoreCase("author")) {
                        author = text.trim();
                    } else if (tagName.equalsIgnoreCase("authorDescription")) {
                        authorDescription = text.trim();
                    } else if (tagName.equalsIgnoreCase("link")) {
                        if (!insideImage) {
                            articleLink = text.trim();
                        }
                    } else if (tagName.equalsIgnoreCase("link_free")) {
                        articleFreeLink = text.trim();
                    } else if (tagName.equalsIgnoreCase("link_paid")) {
                        articlePaidLink = text.trim();
                    } else if (tagName.equalsIgnoreCase("description")) {
                        description = text.trim();
                    } else if (tagName.equalsIgnoreCase("commentsCount")) {
                        // The "0" prefix lets empty text parse as 0, and "12" becomes "012", which
                        // is 12. Non-digit text counts as 0.
                        try {
                            commentsCount = Integer.parseInt("0" + text.trim());
                        } catch (final NumberFormatException e) {
                            commentsCount = 0;
                        }
                    } else if (tagName.equalsIgnoreCase("comments")) {
                        commentsURL = text.trim();
                    } else if (tagName.equalsIgnoreCase("accessPermission")) {
                        accessPermission = text.trim();
                    } else if (tagName.equalsIgnoreCase("duration")) {
                        duration = text.trim();
                    } else if (tagName.equalsIgnoreCase("pubDate")) {
                        // An unparseable date still gives a timestamp, the current time, as
                        // convertRssDateToTimestamp shows.
                        timeStamp = convertRssDateToTimestamp(text.trim());
                    } else if (insideImage && tagName.equalsIgnoreCase("url")) {
                        imageLink = text.trim();
                    } else if (tagName.equalsIgnoreCase("image")) {
                        insideImage = false;
                    } else if (tagName.equalsIgnoreCase("item")) {
                        // Each closing item element emits one item from the accumulators. The type
                        // and access permission go through fromString, and the duration text goes
                        // through Utils.hourStringToMilliSeconds.
                        final RssFeedItem currentFeedItem = new RssFeedItem(guid);
                        currentFeedItem.rssFeedItemType = RssFeedItem.FeedItemType.fromString(type);
                        currentFeedItem.getTagsList().addAll(tagList);
                        currentFeedItem.title = title;
                        currentFeedItem.subtitle = subtitle;
                        currentFeedItem.author = author;
                        currentFeedItem.authorDescription = authorDescription;
                        currentFeedItem.description = description;
                        currentFeedItem.commentsCount = commentsCount;
                        currentFeedItem.commentsURL = commentsURL;
                        currentFeedItem.imageLink = imageLink;
                        currentFeedItem.publishedOn = timeStamp;
                        currentFeedItem.articleLink = articleLink;
                        currentFeedItem.articleFreeLink = articleFreeLink;
                        currentFeedItem.articlePaidLink = articlePaidLink;
                        currentFeedItem.mediaUrl = mediaUrl;
                        currentFeedItem.duration = Utils.hourStringToMilliSeconds(duration);
                        currentFeedItem.accessPermission = RssFeedItem.AccessPermission.fromString(accessPermission);

                        rssArticleList.add(currentFeedItem);

                        // Reinitialize for a next item
                        guid = "";
                        type = "";
                        subtitle = "";
                        title = "";
                        author = "";
                        authorDescription = "";
                        description = "";
                        commentsCount = 0;
                        commentsURL = "";
                        tagList.clear();
                        imageLink = "";
                        articleLink = "";
                        articleFreeLink = "";
                        articlePaidLink = "";
                        mediaUrl = "";
                        duration = "";
                        accessPermission = "";
                        text = "";

                        timeStamp = 0;
                    }
                    break;
            }

            eventType = xmlPullParser.next();
        }

        // The stream is closed here on success only. An exception skips this line and leaves
        // closing to the caller, as the try-with-resources in parseRssFeed does.
        inputStream.close();

        // Return the list of all articles
        return rssArticleList;
    }

    private long convertRssDateToTimestamp(final String rssDate) {
        // "Mon, 02 Jan 2006 15:04:05 +0200" matches this format. The US locale keeps the day and
        // month names in English whatever the device language. kk is the 1-24 hour field.
        final SimpleDateFormat rssDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss Z", Locale.US);
        Date d = new Date();
        try {
            d = rssDateFormat.parse(rssDate);
        } catch (final ParseException pE) {
            Log.d("RSS Date Format ERROR", pE.getMessage());
            // Dates such as "2006-01-02T15:04:05+02:00": the offset loses its colon, as the Z
            // pattern reads it on every Android version.
            final SimpleDateFormat dateFormatFromWordPress = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            try {
                d = dateFormatFromWordPress.parse(rssDate.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
            } catch (final ParseException e) {
                Log.d("RSS Date Format ERROR", e.getMessage());
            }
        }

        // If both formats fail, d keeps the Date created above, so the item is dated with the
        // current time. The Calendar round trip returns the same milliseconds as d.
        final Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.getTimeInMillis();
    }
}
