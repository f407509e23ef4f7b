/*
 * Pairs a title with a detail string; both are plain settable fields that stay null until set.
 */
package com.lorridex.miagenda;

public class SearchItem {
    private String title;
    private String detail;

    public String getDetail() {
        return detail;
    }

    public String getTitle() {
        return title;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
