/*
 * Holds a stream's listener counts, bitrate and name as parsed from the text of its statistics
 * page. StreamInfoTask calls parse and turns its NumberFormatException into failure code -3;
 * empty() gives a shared instance of zeros and an empty name.
 */
package com.dorlabex.kpop;

/**
 * A Shoutcast stream's statistics, as its 7.html page gives them.
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int totalListeners;
    public int bitrate;
    private String name = "";

    /** The shared instance that stands for no statistics. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses the page's body "current,status,peak,max,unique,bitrate,title"; the title may hold
     * commas.
     */
    static StreamMetadata parse(String page) {
        String body = page;
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        // Without both tags in order, the whole page is parsed: a page with "<body>" but no
        // "</body>" gives end -1.
        if (start >= 0 && end > start) {
            body = page.substring(start + "<body>".length(), end);
        }
        // The limit 7 keeps commas in the name: "5,1,9,100,42,128,My, Station" gives fields[6]
        // "My, Station".
        String[] fields = body.trim().split(",", 7);
        // Too few fields throw the same exception type as a bad number, so callers handle one kind
        // of parse failure.
        if (fields.length < 7) {
            throw new NumberFormatException("Too few fields: " + body);
        }
        StreamMetadata meta = new StreamMetadata();
        meta.currentListeners = Integer.parseInt(fields[0].trim());
        meta.online = Integer.parseInt(fields[1].trim());
        meta.peakListeners = Integer.parseInt(fields[2].trim());
        meta.maxListeners = Integer.parseInt(fields[3].trim());
        meta.totalListeners = Integer.parseInt(fields[4].trim());
        meta.bitrate = Integer.parseInt(fields[5].trim());
        meta.name = fields[6].trim();
        return meta;
    }

    public String getName() {
        return name;
    }
}
