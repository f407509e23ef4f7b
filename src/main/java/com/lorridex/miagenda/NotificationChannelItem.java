/*
 * Mutable holder for one notification channel: id, name, vibration flag, LED colour, and ringtone
 * name and URI. Each value is stored as given, with no validation.
 */
package com.lorridex.miagenda;

// Fila de tNotifCanal: canal de notificación de los avisos
class NotificationChannelItem {
    private String id;
    private String name;
    private boolean vibrate;
    private int ledColor;
    private String ringtoneName;
    /**
     * The ringtone URI is kept as text; turning it into a Uri is up to the reader.
     */
    private String ringtoneUri;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRingtoneName() {
        return ringtoneName;
    }

    public String getRingtoneUri() {
        return ringtoneUri;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public void setLedColor(int ledColor) {
        this.ledColor = ledColor;
    }

    public void setRingtoneName(String ringtoneName) {
        this.ringtoneName = ringtoneName;
    }

    public void setRingtoneUri(String ringtoneUri) {
        this.ringtoneUri = ringtoneUri;
    }
}
