/*
 * Plain holder for one text-only diary entry and its position, whose setters store values
 * unchecked.
 */
package com.lorridex.miagenda;

class DiaryTextEntry {
    private int position;
    private String text;

    public int getPosition() {
        return position;
    }

    public String getText() {
        return text;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setText(String text) {
        this.text = text;
    }
}
