/*
 * Paired getters and setters with no checks. A line built by TaskDetailFragment fills only code,
 * text and checkState, leaving the other fields null and color 0.
 */
package com.lorridex.miagenda;

// Una tarea de tTareasCab en la lista de tareas, o una línea de tTareasDat en la pantalla de la tarea
class TaskItem {
    /**
     * For a line on the task screen, this is the codTda used to update or delete it.
     */
    private String code;
    private String date;
    private String time;
    private String title;
    private String counter;
    private int color;
    private String text;
    /**
     * Kept as text: "0" is pending and "1" is done. TaskDetailFragment's toggle turns "0" into "1"
     * and anything else into "0".
     */
    private String checkState;

    public String getCode() {
        return code;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getCounter() {
        return counter;
    }

    public int getColor() {
        return color;
    }

    public String getText() {
        return text;
    }

    public String getCheckState() {
        return checkState;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCounter(String counter) {
        this.counter = counter;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setCheckState(String checkState) {
        this.checkState = checkState;
    }
}
