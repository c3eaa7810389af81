/*
 * Scroller whose startScroll scales each requested duration by an adjustable factor, lengthening
 * or shortening animated scrolls such as page turns.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class DurationScaleScroller extends Scroller {

	private double durationScale = 1.0;

	public DurationScaleScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	/**
	 * @param factor
	 *            the factor to change the page turning duration
	 */
	public void setDurationScale(double factor) {
		this.durationScale = factor;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The scaled duration is truncated to int: 250 at scale 1.5 gives 375, at 0.5 gives 125.
		super.startScroll(startX, startY, dx, dy, (int) (duration * durationScale));
	}

}
