/*
 * Holds three mutable strings: label, code and alias. The getters and setters are plain, nothing
 * is validated, and all three start as null.
 */
package com.lorridex.miagenda;

class TextTriple {
    private String label, code, alias;

    String getLabel() {
        return label;
    }

    public String getAlias() {
        return alias;
    }

    String getCode() {
        return code;
    }

    void setLabel(String label) {
        this.label = label;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    void setCode(String code) {
        this.code = code;
    }
}
