/*
 * Holds a reminder's title and description strings, a count and two flags, alarm and active. The
 * count and flag accessors are package-private while the string ones are public. Fields start as
 * null, 0 and false until set.
 */
package com.lorridex.miagenda;

class ReminderEntry {
    private String title;
    private String description;
    private int count;
    private boolean alarm;
    private boolean active;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    int getCount() {
        return count;
    }

    boolean isAlarm() {
        return alarm;
    }

    boolean isActive() {
        return active;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    void setCount(int count) {
        this.count = count;
    }

    void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    void setActive(boolean active) {
        this.active = active;
    }
}
