/*
 * Parses one feed entry of the config into a Feed. Title and URL are required and throw
 * JSONException if missing; both default flags read false when absent. The class is Serializable,
 * so a Feed can be passed in a Bundle or Intent.
 */
package org.ralnevan.mpr.common.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One story feed of the config: its title, RSS URL and whether it is the default for phones or
 * tablets.
 */
public class Feed implements Serializable {

    /**
     * A fixed id keeps previously serialized Feeds readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 2803447184621357190L;

    private String title;
    private String url;
    private boolean defaultPhone;
    private boolean defaultTablet;

    private Feed() {}

    static Feed fromJson(JSONObject json) throws JSONException {
        Feed feed = new Feed();
        feed.title = json.getString("title");
        feed.url = json.getString("url");
        // optBoolean gives false for a missing flag, so a feed is a default only if marked so.
        feed.defaultPhone = json.optBoolean("default_phone");
        feed.defaultTablet = json.optBoolean("default_tablet");
        return feed;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isDefaultPhone() {
        return defaultPhone;
    }

    public boolean isDefaultTablet() {
        return defaultTablet;
    }

    @Override
    public String toString() {
        // String.valueOf keeps the result non-null for display in lists.
        return String.valueOf(title);
    }
}
