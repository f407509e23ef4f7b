/*
 * Plain data holder for a drawing item: time, title, body, type, image file name, color key, group
 * index and position. Each field is read and written through its own accessor, with no checks or
 * conversions.
 */
package com.lorridex.miagenda;

class DibujoItem {
    private String time;
    private String title;
    private String body;
    private String type;
    private String imageFile;
    private String colorKey;
    /**
     * With no constructor declared, groupIndex and position start at 0 and every String field at
     * null until its setter runs.
     */
    private int groupIndex;
    private int position;

    String getTime() {
        return time;
    }

    String getType() {
        return type;
    }

    void setTime(String time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    void setPosition(int Posicion) {
        this.position = Posicion;
    }

    int getPosition() {
        return position;
    }

    void setType(String type) {
        this.type = type;
    }

    public String getImageFile() {
        return imageFile;
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }

    public String getColorKey() {
        return colorKey;
    }

    public void setColorKey(String colorKey) {
        this.colorKey = colorKey;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }
}
