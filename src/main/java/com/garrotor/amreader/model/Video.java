/*
 * A story video; it adds only a write-only name to the shared media fields.
 */
package com.garrotor.amreader.model;

public class Video extends StoryElement {
    private String name;

    public void setName(String name) { this.name = name; }
}
