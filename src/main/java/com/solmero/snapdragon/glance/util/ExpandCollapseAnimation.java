/*
 * Animates a view's layout height by writing the view's own layout params on every frame and
 * requesting layout. An expand starts at 0, grows linearly to endHeight and ends at WRAP_CONTENT.
 * A collapse shrinks from the view's current height to 0 and ends with the view GONE. The
 * constructor changes the params and visibility as soon as the animation is created.
 */
package com.solmero.snapdragon.glance.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandCollapseAnimation extends Animation {
	private ViewGroup.LayoutParams layoutParams;
	private int endHeight;
	private View theView;
	private int type;

	private static final int EXPAND = 0;
	private static final int COLLAPSE = 1;

	public static ExpandCollapseAnimation createExpandAnimation(View v, int duration, int endHeight) {
		ExpandCollapseAnimation expandAnimation = new ExpandCollapseAnimation(v, duration, EXPAND);
		expandAnimation.endHeight = endHeight;
		return expandAnimation;
	}

	public static ExpandCollapseAnimation createCollapseAnimation(View v, int duration) {
		return new ExpandCollapseAnimation(v, duration, COLLAPSE);
	}

	private ExpandCollapseAnimation(View v, int duration, int type) {
		setDuration(duration);
		theView = v;
		// A collapse uses the height the view has at creation; createExpandAnimation overwrites it
		// with the given height.
		endHeight = theView.getHeight();
		layoutParams = v.getLayoutParams();
		this.type = type;
		if (type == EXPAND) {
			layoutParams.height = 0;
		} else {
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		v.setVisibility(View.VISIBLE);
	}

	public int getCurrentHeight () {
		return theView.getHeight();
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		// Example with endHeight 200 at time 0.25: an expand sets 50, a collapse 150.
		if (interpolatedTime < 1.0f) {
			if (type == EXPAND) {
				layoutParams.height = (int) (endHeight * interpolatedTime);
			} else {
				layoutParams.height = (int) (endHeight * (1 - interpolatedTime));
			}
			theView.requestLayout();
		} else {
			if (type == EXPAND) {
				layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				theView.requestLayout();
			} else {
				theView.setVisibility(View.GONE);
			}
		}
	}
}
