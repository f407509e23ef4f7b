/*
 * Holds one entry's title, integer count, date string and notes, each set and read through plain
 * accessors with no checks; unset strings stay null and the count stays 0.
 */
package com.lorridex.miagenda;

class DiaryEntry {
    private String title;
    private int count;
    private String date;
    private String notes;

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }

    public String getDate() {
        return date;
    }

    public String getNotes() {
        return notes;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
