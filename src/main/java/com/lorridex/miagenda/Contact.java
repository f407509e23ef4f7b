/*
 * Plain mutable record for one contact (codigo, nombre, cargo, telefono, email, an image path
 * string and an int color), each field reached through its own getter and setter with no checks or
 * conversions.
 */
package com.lorridex.miagenda;

class Contact
{
    private String codigo;
    private String nombre;
    private String cargo;
    private String telefono;
    private String email;
    /**
     * Stored exactly as given; nothing here checks that it names an existing file.
     */
    private String imagePath;
    /**
     * Color index as an int; it stays 0 until setColor is called, since nothing here assigns a
     * default.
     */
    private int color;

    public String getCargo()
    {
        return cargo;
    }

    public String getImagePath()
    {
        return imagePath;
    }

    public int getColor()
    {
        return color;
    }

    public String getEmail()
    {
        return email;
    }

    public String getNombre()
    {
        return nombre;
    }

    public String getTelefono()
    {
        return telefono;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCargo(String cargo)
    {
        this.cargo = cargo;
    }

    public void setImagePath(String imagePath)
    {
        this.imagePath = imagePath;
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setNombre(String nombre)
    {
        this.nombre = nombre;
    }

    public void setTelefono(String telefono)
    {
        this.telefono = telefono;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }
}
