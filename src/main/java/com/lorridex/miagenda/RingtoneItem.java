package com.lorridex.miagenda;

// Melodía del teléfono: tipo "A" alarma o "N" notificación, nombre y uri
class RingtoneItem {
    private String type;
    private String name;
    private String uri;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
