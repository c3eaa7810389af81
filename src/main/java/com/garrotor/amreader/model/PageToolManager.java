/*
 * Implements the PDF view's tool manager by forwarding each confirmed single tap to one listener.
 */
package com.garrotor.amreader.model;

import android.view.MotionEvent;

import pdftron.PDF.PDFViewCtrl;

/** The PDF view's tool manager: hands its single taps to the listener. */
public class PageToolManager implements PDFViewCtrl.ToolManager {
    private SingleTapConfirmedListener listener;

    public PageToolManager(PDFViewCtrl view) {
    }

    public void setSingleTapListener(SingleTapConfirmedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (listener == null) {
            return false;
        }
        listener.onPreSingleTapConfirmed();
        listener.onSingleTapConfirmed();
        listener.onPostSingleTapConfirmed();
        return true;
    }
}
