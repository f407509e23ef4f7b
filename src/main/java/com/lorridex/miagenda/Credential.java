/*
 * Holds a title and a URL as mutable strings, both null until their package-private setters are
 * called.
 */
package com.lorridex.miagenda;

class Credential {
    private String title;
    private String url;

    String getTitle(){
        return title;
    }
    String getUrl(){
        return url;
    }
    void setTitle(String title){
        this.title = title;
    }
    void setUrl(String url){
        this.url = url;
    }

}
