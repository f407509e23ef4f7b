/*
 * Plain holder for one contact row, with paired getters and setters. Nothing is checked, so unset
 * text fields read back as null and the colour as 0.
 */
package com.lorridex.miagenda;

// Fila de la lista de contactos; la imagen del contacto se llama como su código
class ContactListItem {
    private String nombre;
    private String email;
    private String cargo;
    private String telefono;
    /**
     * An int colour, 0 until setColor is called.
     */
    private int color;
    /**
     * Stored as given; setImagePath does not check that a file exists at the path.
     */
    private String imagePath;

    public String getNombre() {
        return nombre;
    }

    public String getEmail() {
        return email;
    }

    public String getCargo() {
        return cargo;
    }

    public String getTelefono() {
        return telefono;
    }

    public int getColor() {
        return color;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCargo(String cargo) {
        this.cargo = cargo;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
