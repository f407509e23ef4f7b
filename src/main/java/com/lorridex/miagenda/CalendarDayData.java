/*
 * Holds the values of one calendar cell, with a plain getter and setter per field and no checks,
 * so each field stays null or 0 until it is set.
 */
package com.lorridex.miagenda;

class CalendarDayData {
    private String status;
    private String text;
    /**
     * A String rather than a boolean, like status and hasData.
     */
    private String today;
    private int dayOfWeek;
    private String hasData;
    private String note;

    public String getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns the stored string itself, not a boolean, so callers have to compare its value.
     */
    public String isToday() {
        return today;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public String getHasData() {
        return hasData;
    }

    String getNote() {
        return note;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setToday(String today) {
        this.today = today;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public void setHasData(String hasData) {
        this.hasData = hasData;
    }
    void setNote(String note){
        this.note=note;
    }

}
