/*
 * Read-only version-check result with the same fields as AppVersion, except that status is a
 * String rather than an int. There are no setters, so unset fields stay null or zero.
 */
package com.obrorex.prod.Model;

import java.util.List;

public class CModelVersionCheck {

    String status;
    String msg;
    int update_flag;
    String mobile_download_link;
    String lang;
    List<String> domain_list;


    public String getStatus()
    {
        return this.status;
    }

    public String getMsg()
    {
        return this.msg;
    }

    public int getUpdateFlag()
    {
        return this.update_flag;
    }

    public String getMobileDownloadLink()
    {
        return this.mobile_download_link;
    }

    public String getLang()
    {
        return this.lang;
    }

    public List<String> getDomainList()
    {
        return this.domain_list;
    }
}
