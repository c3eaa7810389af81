/*
 * Callback that receives a header button's action code and whether it is selected.
 */
package com.garrotor.amreader.adapter;

/**
 * Header button taps, by action code.
 */
public interface HeaderListener {
    void onHeaderAction(int action, boolean selected);
}
