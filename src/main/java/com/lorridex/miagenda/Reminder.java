/*
 * Plain data holder for a reminder: an int type and five strings (code, title, body, date and
 * group), each read and written only through its getter and setter.
 */
package com.lorridex.miagenda;

class Reminder {

    /**
     * Until a setter is called, the strings are null and type is 0; the setters store what they
     * are given without any check.
     */
    private int type;
    private String code, title, body, date, group;

    // Implemento los métodos setter y getter para no dar acceso directo desde la clase a sus
    // atributos
    public String getCode() {
        return code;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getGroup() {
        return group;
    }

    public String getDate() {
        return date;
    }

    public void setCode(String s) {
        code = s;
    }

    public void setType(int i) {
        type = i;
    }

    public void setTitle(String s) {
        title = s;
    }

    public void setBody(String s) {
        body = s;
    }

    public void setGroup(String s) {
        group = s;
    }

    public void setDate(String s) {
        date = s;
    }

}
