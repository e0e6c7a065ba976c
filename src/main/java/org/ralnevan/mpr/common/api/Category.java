/*
 * Holds a category name and its feeds, parsed from one config JSON object; a missing name or feeds
 * array throws JSONException.
 */
package org.ralnevan.mpr.common.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named group of feeds in the navigation list.
 */
public class Category {

    private String name;
    private List<Feed> feeds = new ArrayList<Feed>();

    private Category() {}

    static Category fromJson(JSONObject json) throws JSONException {
        Category category = new Category();
        category.name = json.getString("name");
        JSONArray feeds = json.getJSONArray("feeds");
        for (int i = 0; i < feeds.length(); i++)
            category.feeds.add(Feed.fromJson(feeds.getJSONObject(i)));
        return category;
    }

    public List<Feed> getFeeds() {
        // Returns the live list, so changes by the caller show in the category.
        return feeds;
    }

    @Override
    public String toString() {
        // The navigation list shows this text as the category's label.
        return String.valueOf(name);
    }
}
