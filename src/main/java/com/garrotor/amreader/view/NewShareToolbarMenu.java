/*
 * Wraps ShareToolbarMenu in public calls a screen can use to set the inherited listener, show or
 * hide the menu, dismiss it with animation, and resize it.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.util.AttributeSet;

import com.garrotor.amreader.listener.ShareToolbarListener;

/**
 * The readers' share toolbar: ShareToolbarMenu with its listener set by the screen that holds it.
 */
public class NewShareToolbarMenu extends ShareToolbarMenu {

    public NewShareToolbarMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * init and refresh do the same thing: both only call resize.
     */
    public void init() {
        resize();
    }

    public void setShareToolbarListener(ShareToolbarListener listener) {
        this.listener = listener;
    }

    /** Shows the toolbar when expanded is false, hides it when true (ShareToolbarMenu.toggleMenu). */
    public void setExpanded(boolean expanded) {
        toggleMenu(expanded);
    }

    public void dismiss() {
        animateHide();
    }

    public void refresh() {
        resize();
    }
}
