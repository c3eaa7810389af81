/*
 * Static helpers that build GradientDrawable backgrounds and set text colours, progress tints and
 * typeface styles on views, skipping null entries in their varargs. Most colour choices come from
 * a LayoutSpec, either passed in or the application's current one. shape is the shared drawable
 * factory behind the background helpers: a fill colour, optional rounded corners and an optional
 * border.
 */
package com.garrotor.amreader.view;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrotor.amreader.LayoutSpec;
import com.garrotor.amreader.ReaderApplication;

import java.util.ArrayList;

/**
 * Paints buttons, progress bars, texts and panels in the app's layout colours.
 */
public class ViewStyler {

    private static GradientDrawable shape(int fill, int stroke, boolean rounded, boolean bordered) {
        // Sizes are in dp: at density 2.0 the corners get a 12 px radius and the border is 2 px
        // wide.
        float density = ReaderApplication.resources.getDisplayMetrics().density;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        if (rounded) {
            drawable.setCornerRadius(6 * density);
        }
        if (bordered) {
            // Math.max keeps the border at least 1 px wide when density is below 1; at 0.75 the
            // cast alone would give 0.
            drawable.setStroke(Math.max(1, (int) density), stroke);
        }
        return drawable;
    }

    /** A solid button is filled with the background colour; otherwise it is outlined in its text colour. */
    public static void styleButtons(int background, int textColor, boolean rounded, boolean solid, Button... buttons) {
        for (Button button : buttons) {
            if (button != null) {
                // An outlined button keeps the background colour as its fill; only the border
                // takes the text colour.
                button.setBackground(shape(background, textColor, rounded, !solid));
                button.setTextColor(textColor);
            }
        }
    }

    public static void styleButtons(ArrayList<View> buttons, boolean rounded) {
        LayoutSpec spec = ReaderApplication.getInstance().getLayoutSpec();
        for (View view : buttons) {
            if (view instanceof Button) {
                // Views that are not Buttons are skipped; each Button is made solid, filled with
                // the primary colour and written in the secondary one.
                styleButtons(spec.primaryColor, spec.secondaryColor, rounded, true, (Button) view);
            }
        }
    }

    public static void styleProgressBar(int progressColor, int backgroundColor, ProgressBar... bars) {
        for (ProgressBar bar : bars) {
            if (bar != null) {
                Drawable progress = bar.getProgressDrawable();
                if (progress != null) {
                    // mutate gives this bar its own drawable state, so the tint does not spread to
                    // other bars sharing the drawable; SRC_IN keeps the drawable's shape and
                    // replaces its colour.
                    progress.mutate().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
                }
                bar.setBackgroundColor(backgroundColor);
            }
        }
    }

    public static void styleTextViews(int color, TextView... views) {
        for (TextView view : views) {
            if (view != null) {
                view.setTextColor(color);
            }
        }
    }

    /** A solid group is filled with the colour; otherwise it gets the fill and a border in the colour. */
    public static void styleViewGroups(int color, int fill, boolean rounded, boolean solid, ViewGroup... groups) {
        for (ViewGroup group : groups) {
            if (group != null) {
                // In the solid case the stroke argument 0 has no effect, because no border is
                // drawn.
                group.setBackground(solid ? shape(color, 0, rounded, false) : shape(fill, color, rounded, true));
            }
        }
    }

    /** Fills the layout with the primary colour and writes its texts in the secondary one; its buttons take the reverse. */
    public static void styleLayout(ViewGroup layout, LayoutSpec spec) {
        // A null spec falls back to the application's current LayoutSpec.
        if (spec == null) {
            spec = ReaderApplication.getInstance().getLayoutSpec();
        }
        layout.setBackground(shape(spec.primaryColor, 0, true, false));
        // Only direct children are styled; views nested deeper keep their colours.
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Button is tested before TextView because Button extends TextView; in the other
            // order, buttons would only get the text colour.
            if (layout.getChildAt(i) instanceof Button) {
                styleButtons(spec.secondaryColor, spec.primaryColor, true, true, (Button) layout.getChildAt(i));
            } else if (layout.getChildAt(i) instanceof TextView) {
                ((TextView) layout.getChildAt(i)).setTextColor(spec.secondaryColor);
            }
        }
    }

    public static void styleTitles(int style, TextView... titles) {
        for (TextView title : titles) {
            if (title != null) {
                // Typeface.create keeps the current family and applies the given style, such as
                // Typeface.BOLD, replacing the old style rather than adding to it.
                title.setTypeface(Typeface.create(title.getTypeface(), style));
            }
        }
    }

    /** A screen or panel built in code and shown over another, as the layouts' Screen style does. */
    public static <T extends View> T styleScreen(T view) {
        // Reads the theme's colorBackground and falls back to white when the theme lacks it; the
        // TypedArray must be recycled after use.
        TypedArray background = view.getContext().obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
        view.setBackgroundColor(background.getColor(0, Color.WHITE));
        background.recycle();
        // Being clickable, the view takes touches itself, so taps do not fall through to the views
        // it covers.
        view.setClickable(true);
        return view;
    }
}
