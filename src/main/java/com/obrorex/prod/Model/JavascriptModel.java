/*
 * Plain holder of lang, route, action, base64qr and reload values, all public and defaulting to
 * empty strings or 0, plus two constants holding facebook_login and google_login.
 */
package com.obrorex.prod.Model;

public class JavascriptModel {
    public String lang="";
    public String route="";
    public String action="";
    public String base64qr="";
    public int reload = 0;

    public static final String FACEBOOK_LOGIN="facebook_login";
    public static final String GOOGLE_LOGIN="google_login";

    public JavascriptModel(){
    }

    public String getLang(){
        return this.lang;
    }

    public String getRoute(){
        return this.route;
    }

    public String getAction(){
        return this.action;
    }

    public String getBase64qr(){
        return this.base64qr;
    }

    public int getReload(){
        return this.reload;
    }

}
