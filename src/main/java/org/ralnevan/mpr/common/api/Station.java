/*
 * Turns one entry of the stations JSON into a PlayerItem that the player treats as a live stream.
 * Name and stream URL are required; the image URL is optional. The id is derived from the stream
 * URL, so it stays the same each time the list is loaded.
 */
package org.ralnevan.mpr.common.api;

import org.json.JSONException;
import org.json.JSONObject;
import org.ralnevan.mpr.common.audio.PlayerItem;

/**
 * A live radio station from the stations list; it plays its stream URL.
 */
public class Station implements PlayerItem {

    private static final long serialVersionUID = 6154709433862016795L;

    /**
     * Defaults keep a station built with the public constructor displayable and report no audio
     * until a URL is set.
     */
    private String name = "";
    private String streamUrl = "";
    private String imageUrl = null;

    public Station() {}

    static Station fromJson(JSONObject json) throws JSONException {
        Station station = new Station();
        station.setName(json.getString("name"));
        station.setStreamUrl(json.getString("stream_url"));
        // Null when "image_url" is missing or null, which then also makes getCoverArtUrl null.
        station.imageUrl = ConfigResponse.optString(json, "image_url");
        return station;
    }

    public int getId() {
        // Stations with the same stream URL get the same id; a null URL hashes the text "null".
        return String.valueOf(streamUrl).hashCode();
    }

    public String getArtist() {
        return "Live stream";
    }

    public String getCoverArtUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return name;
    }

    public String getAudioUrl() {
        return streamUrl;
    }

    public boolean isStream() {
        // Always true, unlike stories, whose audio can be downloaded and cached.
        return true;
    }

    public boolean hasAudio() {
        return streamUrl != null && !streamUrl.isEmpty();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String toString() {
        return String.valueOf(name);
    }
}
