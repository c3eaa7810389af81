/*
 * Fills a single AppDialog, created in the constructor, through chained setters, and create hands
 * back that same instance. The resource-id overloads resolve their text through the stored context
 * and delegate to the string versions. Every call changes the same dialog, so a setter called
 * after create still affects the dialog already handed out.
 */
package com.garrotor.amreader.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

public class DialogBuilder {
    private final Context context;
    private final AppDialog dialog;

    public DialogBuilder(Context context) {
        this.context = context;
        dialog = new AppDialog(context);
    }

    public DialogBuilder setTitle(String title) { dialog.setTitle(title); return this; }

    public DialogBuilder setTitle(int titleId) { return setTitle(context.getString(titleId)); }

    public DialogBuilder setMessage(String message) { dialog.setMessage(message); return this; }

    public DialogBuilder setPositiveButton(String text, OnClickListener listener) {
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
        return this;
    }

    public DialogBuilder setPositiveButton(int textId, OnClickListener listener) { return setPositiveButton(context.getString(textId), listener); }

    public DialogBuilder setNegativeButton(String text, OnClickListener listener) {
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
        return this;
    }

    public DialogBuilder setNegativeButton(int textId, OnClickListener listener) { return setNegativeButton(context.getString(textId), listener); }

    /**
     * Builds nothing: every call returns the one dialog made in the constructor.
     */
    public AppDialog create() { return dialog; }

    // A button without text is not shown; works until the dialog is first shown.
    public void hideNegativeButton() { dialog.setButton(DialogInterface.BUTTON_NEGATIVE, null, (OnClickListener) null); }
}
