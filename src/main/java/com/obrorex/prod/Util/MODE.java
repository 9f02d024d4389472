/*
 * Mode names kept as strings; the web view code compares sd.currentMode with BOS, ignoring case.
 */
package com.obrorex.prod.Util;

//use this to handle 365/bos/ssl 365

public class MODE {
    public static final String BOS = "BOS";
    public static final String API_365 = "API_365";
    public static final String SSL_365 = "SSL_365";
    public static final String UNKNOWN = "UNKNOWN";
}
