/*
 * One mutable set of colours and title typeface style, held by ReaderApplication and returned to
 * screens.
 */
package com.garrotor.amreader;

import android.graphics.Color;
import android.graphics.Typeface;

/** Colours and title style the screens are drawn with. */
public class LayoutSpec {
    public int primaryColor = 0xFF1B75BB, secondaryColor = Color.WHITE, titleStyle = Typeface.BOLD;
}
