/*
 * Mutable holder for a date split into year, month, day and hour strings plus an int colour code.
 * Setters store any value unchecked, including null strings and out-of-range colours.
 */
package com.lorridex.miagenda;

class DiaryEntry2 {

    private String year;
    private String month;
    private String day;
    private String hour;
    private int color;

    public String getYear() {
        return year;
    }

    public int getColor() {
        return color;
    }

    public String getMonth() {
        return month;
    }

    public String getDay() {
        return day;
    }

    public String getHour() {
        return hour;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }
}
