package com.lorridex.miagenda;

// Línea de una entrada del diario (tDiarioDat): texto "T" o imagen "I"; la imagen se llama como su código
class DiarioItem {
    private String code;
    private String type;
    private String text;
    private int color;

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
