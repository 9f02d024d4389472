/*
 * Carries an int takeId and a list of domain entries, starting at zero and empty.
 */
package com.obrorex.prod.Model.GetDomain;

import java.util.ArrayList;

public class CModelGetDomainData {
    public int takeId = 0;
    public ArrayList<CModelGetDomainList> domainList = new ArrayList<>();

    public int getTakeId() { return takeId; }
    public ArrayList<CModelGetDomainList> getDomainList() { return domainList; }
}
