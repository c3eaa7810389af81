package com.garrotor.amreader.listener;

import com.garrotor.amreader.view.ViewStateListener;

/**
 * The header menu listener; its callbacks are those of ViewStateListener.
 */
public interface HeaderMenuListener extends ViewStateListener {
}
