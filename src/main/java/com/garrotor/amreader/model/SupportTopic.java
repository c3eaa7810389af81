package com.garrotor.amreader.model;

/** A support topic the support screen opens with. */
public class SupportTopic {
}
