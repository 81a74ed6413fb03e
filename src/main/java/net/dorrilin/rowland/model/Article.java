/*
 * Maps one stored feed entry from the API's JSON into the FeedEntry table and builds a link for
 * sharing it. updateFromJson copies the JSON fields, adds a width limit to images in the summary
 * and parses both dates with the API format. It then looks up the owning Feed in the local
 * database through a helper that it gets and releases within the call. getShareLink uses the
 * feed's type and the entry's eID to choose how the link is formed.
 */
package net.dorrilin.rowland.model;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;
import net.dorrilin.rowland.DataModel;
import net.dorrilin.rowland.PLUtil;

import org.joda.time.DateTime;
import org.json.JSONObject;

@DatabaseTable(tableName = "FeedEntry")
public class Article implements PLFilter.PLFilterable {
    /**
     * Primary key, taken from the JSON "feedEntryID".
     */
    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField
    private String eID;

    /**
     * Stored as the feedID column; foreignAutoRefresh loads the full Feed row whenever an article
     * is read.
     */
    @DatabaseField(foreign = true, columnName = "feedID", foreignAutoRefresh = true)
    private Feed feed;

    @DatabaseField
    private String title;

    @DatabaseField
    private String author;

    @DatabaseField
    private String link;

    @DatabaseField(columnName = "imgUrl")
    private String imageURL;

    @DatabaseField
    private String summary;

    @DatabaseField
    private String thumbnailURL;

    @DatabaseField(columnName = "postedDate", dataType = DataType.DATE_TIME)
    private DateTime posted;

    @DatabaseField(columnName = "modifiedDate", dataType = DataType.DATE_TIME)
    private DateTime modified;

    /**
     * Creates an empty article and lets updateFromJson fill every field.
     */
    public static Article fromJSON(JSONObject jArticle) {
        Article article = new Article();
        updateFromJson(article, jArticle);

        return article;
    }

    /**
     * Overwrites every mapped field on the given article, so it serves both new entries and
     * refreshes of ones already stored.
     */
    public static void updateFromJson(Article article, JSONObject jArticle) {
        // optInt gives 0 and optString gives an empty string when a key is absent, so missing
        // fields become 0 or "" rather than null.
        article.id = jArticle.optInt("feedEntryID");
        article.title = jArticle.optString("title");
        article.author = jArticle.optString("author");

        String summary = jArticle.optString("summary");
        if (summary != null) {
            // Every "<img" is rewritten, so images fit their container; for example "<img
            // src=a.png>" becomes "<img style="max-width:100%" src=a.png>".
            summary = summary.replace("<img", "<img style=\"max-width:100%\"");
            article.summary = summary;
        }

        article.link = jArticle.optString("link");
        article.thumbnailURL = jArticle.optString("imgThumbnailUrl");
        article.imageURL = jArticle.optString("imgUrl");

        article.eID = jArticle.optString("eID");

        // DateTime.parse throws an IllegalArgumentException when the text does not match the API
        // format, and that exception passes up to the caller.
        article.posted = DateTime.parse(jArticle.optString("dateTime"), PLUtil.getApiDateFormat());
        article.modified = DateTime.parse(jArticle.optString("lastModified"), PLUtil.getApiDateFormat());

        DataModel db = null;
        try {
            // OpenHelperManager counts references, so this getHelper is matched by the
            // releaseHelper in finally on every path.
            db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);

            article.feed = db.getFeeds().queryForId(jArticle.optInt("feedID"));
            // If the feed is not stored yet, a Feed holding only the id is attached so the feedID
            // column still records it.
            if (article.feed == null) {
                article.feed = new Feed();
                article.feed.setId(jArticle.optInt("feedID"));
            }
        } catch (SQLException e) {
            // When the lookup fails, feed keeps its earlier value, which is null for an article
            // that fromJSON has just created.
            PLLog.printStackTrace(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String geteID() {
        return eID;
    }

    public void seteID(String eID) {
        this.eID = eID;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public DateTime getModified() {
        return modified;
    }

    public void setModified(DateTime modified) {
        this.modified = modified;
    }

    public DateTime getPosted() {
        return posted;
    }

    public void setPosted(DateTime posted) {
        this.posted = posted;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Filtering matches against the article title.
     */
    @Override
    public String getFilterString() {
        return title;
    }

    /**
     * Returns an empty string when there is no feed or its type matches none of the four cases.
     */
    public String getShareLink() {
        String shareLink = "";

        if (this.getFeed() != null) {
            String type = this.getFeed().getType();

            if ("RSS".equalsIgnoreCase(type)) {
                shareLink = this.link;
            } else if("TWITTER".equalsIgnoreCase(type)) {
                // The group takes everything after the first "id=" in the feed URL; a URL ending
                // "?id=abc" yields "abc", which is used as the account name, and eID as the status
                // number.
                Pattern p = Pattern.compile("^.*?id=(.*?)$");
                Matcher m = p.matcher(this.getFeed().getUrl());
                m.find();
                String streamID = m.group(1);
                shareLink = String.format("https://twitter.com/" + streamID + "/status/" + this.eID);
            } else if ("FACEBOOK".equalsIgnoreCase(type)) {
                // An eID such as "123_456" is split into page "123" and post "456"; parts after
                // the second are ignored, and an eID without an underscore falls back to the
                // stored link.
                if(this.eID.contains("_")) {
                    String[] parts = this.eID.split("_");
                    shareLink = "http://facebook.com/" + parts[0] + "/posts/" + parts[1];
                } else {
                    shareLink = this.link;
                }
            } else if ("YOUTUBE".equalsIgnoreCase(type)) {
                // For this type the eID serves as the video id.
                shareLink = "http://www.youtube.com/watch?v=" + this.eID;
            }
        }

        return shareLink;
    }
}
