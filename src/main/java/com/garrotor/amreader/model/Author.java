/*
 * Holds an author's id, name, email, default flag and raw JSON text, all filled through setters;
 * being Serializable, an instance can be stored or passed whole.
 */
package com.garrotor.amreader.model;

import java.io.Serializable;

public class Author implements Serializable {
    private String id, name, email, rawJson;
    private boolean isDefault;

    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setEmail(String email) { this.email = email; }
    public void setDefault(boolean isDefault) { this.isDefault = isDefault; }
    public void setRawJson(String rawJson) { this.rawJson = rawJson; }
}
