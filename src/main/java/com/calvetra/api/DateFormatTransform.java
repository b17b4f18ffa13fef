/*
 * Converts between Date and the API's fixed-pattern date text for Simple XML, parsing trimmed
 * input in the US locale.
 */
package com.calvetra.api;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.simpleframework.xml.transform.Transform;

/**
 * Reads and writes the API's dates, e.g. "2015-03-21 18:30:00".
 */
public class DateFormatTransform implements Transform<Date> {
    public static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * SimpleDateFormat keeps mutable parse state, so read and write are synchronized to let
     * threads share this one instance; unparseable text throws ParseException.
     */
    private final DateFormat mDateFormat = new SimpleDateFormat(FORMAT, Locale.US);

    @Override
    public synchronized Date read(String value) throws Exception {
        return mDateFormat.parse(value.trim());
    }

    @Override
    public synchronized String write(Date value) throws Exception {
        return mDateFormat.format(value);
    }
}
