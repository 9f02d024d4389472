/*
 * Holds four string fields for one domain result: domain id, result type, request info and
 * response info. They are public, default to empty and have matching getters.
 */
package com.obrorex.prod.Model.SubmitDomainResult;

public class DomainListModel {

    public String domainId = "";
    public String resultType = "";
    public String requestInfo = "";
    public String responseInfo = "";


    public  DomainListModel() {

    }

    public String getDomainId() {
        return domainId;
    }
    public String getResultType() {
        return resultType;
    }
    public String getRequestInfo() {
        return requestInfo;
    }
    public String getResponseInfo() {
        return responseInfo;
    }


}
