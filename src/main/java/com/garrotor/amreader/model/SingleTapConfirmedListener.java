/*
 * Callback contract only; the PDF view's caller decides when each of the three hooks fires.
 */
package com.garrotor.amreader.model;

/** Single taps on the PDF view, before, at and after the view's own handling. */
public interface SingleTapConfirmedListener {
    void onPreSingleTapConfirmed();

    void onSingleTapConfirmed();

    void onPostSingleTapConfirmed();
}
