/*
 * Top level of a domain response: a status flag, a message and a data block, none of them null by
 * default.
 */
package com.obrorex.prod.Model.GetDomain;

public class CModelGetDomain {
    public Boolean status = false;
    public String message = "";
    public CModelGetDomainData data = new CModelGetDomainData();
    public Boolean getStatus() { return status; }
    public String getMessage() { return message; }
    public CModelGetDomainData getData() { return data; }
}
