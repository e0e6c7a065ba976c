/*
 * Holds one news item parsed from an XML item element and offers it to the audio player as a
 * PlayerItem. The static fromXml methods build each Story through the private constructor and
 * setters. They read the text fields, reformat the publication date, take an optional audio URL
 * and collect two lists of media assets. Identity comes from the hash of link plus title, and
 * getId, equals and hashCode all share it.
 */
package org.ralnevan.mpr.common.api;

import android.text.Html;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ralnevan.mpr.common.alarms.XmlDom;
import org.ralnevan.mpr.common.audio.PlayerItem;
import org.xml.sax.SAXException;

public class Story implements Serializable, PlayerItem {

    private static final long serialVersionUID = 4669325266538810274L;

    private String title = "";
    private Date date = null;
    private String dateString = "";
    private String author = "";
    private String description = "";
    private String body = "";
    private String audioUrl = "";
    private String thumbUrl = "";
    private String posterUrl = "";
    private String link = "";
    /**
     * Starts as null, unlike the other strings; fromXml fills it from the "add_unit" element.
     */
    private String adUnit = null;

    private List<Media> articleMedia = new ArrayList<Media>();
    private List<Media> galleryMedia = new ArrayList<Media>();

    /**
     * The item's XML as XmlDom.toString renders it; fromXml stores it first, before any field
     * parsing that could throw.
     */
    private String raw;

    /**
     * Private, so outside code gets instances only through fromXml.
     */
    private Story() {}

    /**
     * Hash of link followed by title; two stories whose concatenated strings match get the same id
     * and so compare equal.
     */
    public int getId() {
        return (link + title).hashCode();
    }

    /**
     * String.valueOf turns a null author into the text "null" rather than returning null.
     */
    public String getArtist() {
        return String.valueOf(author);
    }

    public String getCoverArtUrl() {
        return String.valueOf(thumbUrl);
    }

    public boolean isStream() {
        return false;
    }

    /**
     * False when fromXml found no article_audio element (URL set to null) or the audio text was
     * empty.
     */
    public boolean hasAudio() {
        return (audioUrl != null && !audioUrl.isEmpty());
    }

    /**
     * Parses a story from the XML of a single item element.
     */
    public static Story fromXml(String xml) throws SAXException, ParseException {
        XmlDom dom = new XmlDom(xml);
        return fromXml(dom);
    }

    public static Story fromXml(XmlDom item) throws ParseException {
        Story story = new Story();

        story.setRaw(item.toString());
        // Html.fromHtml turns entities and tags in the title into plain text.
        story.setTitle(Html.fromHtml(item.text("title")).toString());
        String pubDate = item.text("pubDate");
        // Drops only the last colon before parsing, so a trailing offset such as "10:15:00 +01:00"
        // reaches the parser as "10:15:00 +0100". With no colon, lastIndexOf gives -1 and
        // substring(0, -1) throws StringIndexOutOfBoundsException.
        int lastColon = pubDate.lastIndexOf(':');
        story.setDate(Api.DATE_FORMAT_IN.parse(pubDate.substring(0, lastColon) + pubDate.substring(lastColon + 1)));
        // The display string is derived from the parsed Date, so both stay in step.
        story.setDateString(Api.DATE_FORMAT_OUT.format(story.getDate()));
        story.setAuthor(item.text("author"));
        story.setAdUnit(item.text("add_unit"));
        story.setDescription(item.text("description"));
        // Only the body goes through Api.unescapeHtml; the description is kept as read.
        story.setBody(Api.unescapeHtml(item.text("body")));
        story.setLink(item.text("link"));

        story.setThumbUrl(item.text("thumb"));
        story.setPosterUrl(item.text("poster"));

        XmlDom audio = item.child("article_audio");
        // A missing article_audio element leaves the URL null, which hasAudio treats as no audio.
        story.setAudioUrl(audio != null ? audio.text("audio") : null);

        // Each asset element becomes a Media from its orig attribute and caption text; a missing
        // section leaves the list empty but non-null.
        XmlDom artParent = item.child("article_media");
        if (artParent != null) {
            List<XmlDom> arts = artParent.children("asset");
            for (XmlDom art : arts)
                story.addArticleMedia(new Media(art.attr("orig"), art.text("caption")));
        }

        XmlDom galParent = item.child("gallery_media");
        if (galParent != null) {
            List<XmlDom> gals = galParent.children("asset");
            for (XmlDom gal : gals)
                story.addGalleryMedia(new Media(gal.attr("orig"), gal.text("caption")));
        }

        return story;
    }

    @Override
    public String toString() {
        return String.valueOf(title);
    }

    @Override
    public boolean equals(Object o) {
        // Equality follows getId only, consistent with hashCode.
        return (o instanceof Story && getId() == ((Story) o).getId());
    }

    @Override
    public int hashCode() {
        return getId();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAdUnit(String adUnit) {
        this.adUnit = adUnit;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public Date getDate() {
        return date;
    }

    public String getDateString() {
        return dateString;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public void setPosterUrl(String posterUrl) {
        this.posterUrl = posterUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public List<Media> getArticleMedia() {
        return articleMedia;
    }

    public void setArticleMedia(List<Media> articleMedia) {
        this.articleMedia = articleMedia;
    }

    public void addArticleMedia(Media articleMedia) {
        // Recreates the list if setArticleMedia was given null, so adding never fails on a null
        // list.
        if (this.articleMedia == null)
            this.articleMedia = new ArrayList<Media>();
        this.articleMedia.add(articleMedia);
    }

    public List<Media> getGalleryMedia() {
        return galleryMedia;
    }

    public void setGalleryMedia(List<Media> galleryMedia) {
        this.galleryMedia = galleryMedia;
    }

    public void addGalleryMedia(Media galleryMedia) {
        // Same lazy recreation as for article media.
        if (this.galleryMedia == null)
            this.galleryMedia = new ArrayList<Media>();
        this.galleryMedia.add(galleryMedia);
    }

    public String getRaw() {
        return raw;
    }

    protected void setRaw(String raw) {
        this.raw = raw;
    }

    /**
     * One media asset: the origin is the asset's orig attribute and the caption is its caption
     * text, both possibly null.
     */
    public static class Media implements Serializable {

        private static final long serialVersionUID = 1533755146305700703L;

        private String origin;
        private String caption;

        public Media(String origin, String caption) {
            this.origin = origin;
            this.caption = caption;
        }

        public String getCaption() {
            return caption;
        }

        @Override
        public String toString() {
            // Shows the caption, or the text "null" when it is absent.
            return String.valueOf(caption);
        }

        public String getOrigin() {
            return origin;
        }
    }

}
