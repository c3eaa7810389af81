package com.garrotor.amreader.model;

public class Video extends Element2 {
    private String name;

    public void setName(String name) { this.name = name; }
}
