/*
 * Holds one static screen density, which stays 1 until the screen is measured.
 */
package com.garrotor.amreader;

/** Screen values the reader layouts scale by; ReaderApplication sets them. */
public class ReaderActivity {
    public static float density = 1f;
}
