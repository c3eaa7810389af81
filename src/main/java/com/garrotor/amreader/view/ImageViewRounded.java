/*
 * Draws an ImageView's content clipped to a rounded rectangle whose corner radius follows the
 * view's width.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView whose picture is drawn with rounded corners. */
public class ImageViewRounded extends ImageView {
    private final Path clip = new Path();

    public ImageViewRounded(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // An eighth of the width, used on both axes: a 200 px wide view gets 25 px corners.
        float radius = getWidth() / 8f;
        // The one Path is reused every frame, so reset clears the last outline, which may have had
        // another size.
        clip.reset();
        clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        // Clipping before super.onDraw keeps the picture itself inside the rounded outline.
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
