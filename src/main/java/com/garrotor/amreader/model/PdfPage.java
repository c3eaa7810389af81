package com.garrotor.amreader.model;

/** A PDF page as the issue JSON lists it. */
public class PdfPage extends Article2 {
}
