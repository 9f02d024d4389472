/*
 * One domain entry: an int id and a url, defaulting to 0 and empty.
 */
package com.obrorex.prod.Model.GetDomain;

public class CModelGetDomainList {
    public int id = 0;
    public String url = "";

    public int getId() { return id; }
    public String getUrl() { return url; }
}
