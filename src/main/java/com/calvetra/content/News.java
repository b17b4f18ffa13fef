/*
 * Mutable holder for one news post whose fields are set one by one and read back through getters;
 * each field is null or 0 until its setter runs.
 */
package com.calvetra.content;

/**
 * One post of the news portal, filled from its JSON answer.
 */
public class News {

    private int id;
    private String title;
    /** As the portal writes it, "yyyy-MM-dd HH:mm:ss". */
    private String date;
    private String url;
    private String excerpt;
    private String thumbnail;
    /**
     * Kept separately from thumbnail, and the two are set independently, so either can be null
     * while the other is present.
     */
    private String fullThumbnail;
    /**
     * Holds the post body separately from excerpt; nothing here derives one from the other.
     */
    private String content;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Returns the portal's date text unparsed; any caller that needs a Date must parse that format
     * itself.
     */
    public String getDate() {
        return date;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setExcerpt(String excerpt) {
        this.excerpt = excerpt;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setFullThumbnail(String fullThumbnail) {
        this.fullThumbnail = fullThumbnail;
    }

    public String getFullThumbnail() {
        return fullThumbnail;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
