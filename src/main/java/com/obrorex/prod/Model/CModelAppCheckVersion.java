/*
 * Read-only view of an app update check: status, update flag, message, download link and an SSL
 * domain. With no setters or constructor, fields stay zero or null unless filled in from outside.
 */
package com.obrorex.prod.Model;

public class CModelAppCheckVersion {

    int status;
    int app_update_flag;
    String app_update_msg;
    String app_download_link;
    String app_ssl_domain;

    public int getStatus()
    {
        return this.status;
    }

    public int getAppUpdateFlag()
    {
        return this.app_update_flag;
    }

    public String getAppUpdateMsg()
    {
        return this.app_update_msg;
    }

    public String getAppDownloadLink()
    {
        return this.app_download_link;
    }

    public String getAppSslDomain()
    {
        return this.app_ssl_domain;
    }
}
