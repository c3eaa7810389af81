/*
 * The three reading modes; only PDF_MODE turns text reading off.
 */
package com.garrotor.amreader;

public enum ReadingMode {
    PDF_MODE, TEXT_MODE, PDF_TEXT_MODE
}
