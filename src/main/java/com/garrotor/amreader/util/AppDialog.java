/*
 * A plain AlertDialog subclass with only the context constructor, which DialogBuilder fills.
 */
package com.garrotor.amreader.util;

import android.app.AlertDialog;
import android.content.Context;

/** The app's message dialog; DialogBuilder fills it. */
public class AppDialog extends AlertDialog {
    public AppDialog(Context context) { super(context); }
}
