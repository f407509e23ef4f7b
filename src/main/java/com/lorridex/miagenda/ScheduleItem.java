/*
 * Carries one schedule entry's color number and its date, time, category and name strings, written
 * and read through getters and setters without any checks. Strings start as null and color as 0
 * until their setters are called; the color is kept as a plain int whose meaning is left to
 * callers.
 */
package com.lorridex.miagenda;

class ScheduleItem {
    private int color;
    private String date;
    private String time;
    private String category;
    private String name;

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public String getTime() {
        return time;
    }

    public String getDate() {
        return date;
    }

    public String getCategory() {
        return category;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setDate(String date) {
        this.date = date;
    }

    void setArchived(boolean archived){}

    public void setCategory(String category) {
        this.category = category;
    }

    public void setPriority(int priority) {}
}
