/*
 * Maps an article element to its optional text for Simple XML; with strict = false, other child
 * elements are skipped rather than failing the parse.
 */
package com.calvetra.api;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "article", strict = false)
public class Article {
    /** HTML text of the article. */
    @Element(required = false)
    private String text;

    public String getText() {
        return text;
    }
}
