/*
 * Holds one agenda entry as a mutable bean: its text, a numeric priority, a date and a time kept
 * as strings, an int color, a done flag and notes. Fields keep Java defaults (null, 0, false)
 * until their setters run, and no setter checks or converts its argument. isDone and setDone are
 * package-private, while the other accessors are public.
 */
package com.lorridex.miagenda;

// Clase para representar un elemento en la agenda.
class AgendaItem {
    private String text;
    private int priority;
    private String date;
    private String time;
    private int color;
    private boolean done;
    private String notes;

    // Métodos getters y setters
    public String getText() {
        return text;
    }

    public int getPriority() {
        return priority;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public int getColor() {
        return color;
    }

    boolean isDone() {
        return done;
    }

    public String getNotes() {
        return notes;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setColor(int color) {
        this.color = color;
    }

    void setDone(boolean done) {
        this.done = done;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
