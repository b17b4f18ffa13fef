package com.calvetra.content;

/**
 * A comment of a news post, read by Gson from the portal's "comments" array.
 */
public class Comment {

    private String name;
    private String content;
    /** As the portal writes it, "yyyy-MM-dd HH:mm:ss". */
    private String date;

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }
}
