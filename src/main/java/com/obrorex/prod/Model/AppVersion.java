/*
 * Mutable holder for a version-check result: an int status, a message, an int update flag, a
 * mobile download link, a language and a list of domain strings. Each value has a camelCase getter
 * and setter over a snake_case field.
 */
package com.obrorex.prod.Model;

import java.util.List;

public class AppVersion {

    int status;
    String msg;
    int update_flag;
    String mobile_download_link;
    String lang;
    List<String> domain_list;


    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return this.status;
    }


    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return this.msg;
    }


    public void setUpdateFlag(int update_flag) {
        this.update_flag = update_flag;
    }

    public int getUpdateFlag() {
        return this.update_flag;
    }


    public void setMobileDownloadLink(String mobile_download_link) {
        this.mobile_download_link = mobile_download_link;
    }

    public String getMobileDownloadLink() {
        return this.mobile_download_link;
    }


    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getLang() {
        return this.lang;
    }


    /**
     * The list is stored by reference, so later changes to the caller's list show through
     * getDomainList.
     */
    public void setDomainList(List<String> domain_list) {
        this.domain_list = domain_list;
    }

    public List<String> getDomainList() {
        return this.domain_list;
    }
}
