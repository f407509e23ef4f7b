/*
 * Plain holder for one diary entry's text, image path and position, with an unchecked getter and
 * setter for each; unset strings stay null and position stays 0.
 */
package com.lorridex.miagenda;

class DiaryEntry3 {

    private String text;
    private String imagePath;
    private int position;

    public String getImagePath() {
        return imagePath;
    }

    public int getPosition() {
        return position;
    }

    public String getText() {
        return text;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setText(String text) {
        this.text = text;
    }

}
