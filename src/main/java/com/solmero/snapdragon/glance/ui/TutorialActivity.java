/*
 * Steps through a fixed sequence of tutorial panels with fades. Each fadeOut hides the current
 * panel, and the next panel fades in and is enabled only after its fade ends. After panel 3, a
 * drawer image slides up before the next fade-in. currentViewIndex is the shared position read by
 * all the animation listeners. Finishing by any route first starts the main app if the launching
 * intent carried START_MAIN_ACTIVITY.
 */
package com.solmero.snapdragon.glance.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.solmero.snapdragon.glance.GlanceApplication;
import com.solmero.snapdragon.glance.R;

public class TutorialActivity extends Activity {

	/**
	 * Each animation object is reused for every step. Its listener is replaced on each call, so
	 * only the latest step's callbacks run.
	 */
	private Animation fadeOutAnim, fadeInAnim;

	private ViewGroup[] viewGroups;

	private int currentViewIndex = 0;

	private static final int ANIMATION_DURATION = 700;
	private static final int FADE_OUT_START_OFFSET = 100;
	private boolean startMainActivity;
	/**
	 * Only the presence of this extra is checked, not its value.
	 */
	public static final String START_MAIN_ACTIVITY = "START_MAIN_ACTIVITY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tutorial_activity);
		startMainActivity = getIntent().hasExtra(START_MAIN_ACTIVITY);

		fadeInAnim = new AlphaAnimation(0, 1);
		fadeInAnim.setDuration(ANIMATION_DURATION);

		fadeOutAnim = new AlphaAnimation(1, 0);
		fadeOutAnim.setDuration(ANIMATION_DURATION);
		// The fade-out starts 100 ms after it is triggered and then lasts 700 ms.
		fadeOutAnim.setStartOffset(FADE_OUT_START_OFFSET);

		viewGroups = getViewGroupsToAnimate();
	}

	private ViewGroup[] getViewGroupsToAnimate() {
		// Array order is the tutorial order: index 0 is the intro, 1 to 6 are the numbered panels,
		// and 7 is the exit panel.
		return new ViewGroup[] { (ViewGroup) findViewById(R.id.layout_intro), (ViewGroup) findViewById(R.id.layout1), (ViewGroup) findViewById(R.id.layout2), (ViewGroup) findViewById(R.id.layout3),
				(ViewGroup) findViewById(R.id.layout4), (ViewGroup) findViewById(R.id.layout5), (ViewGroup) findViewById(R.id.layout6), (ViewGroup) findViewById(R.id.layout_exit) };
	}

	public void exit(View v) {
		finish();
	}

	/**
	 * Overridden so the main app is started whether the user leaves through exit or any other path
	 * that calls finish.
	 */
	public void finish() {
		if (startMainActivity) {
			GlanceApplication.startGlance();
		}
		super.finish();
	}

	public void fadeOut(View v) {
		// fadeout current layout
		viewGroups[currentViewIndex].setEnabled(false);
		fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				viewGroups[currentViewIndex].setVisibility(View.GONE);
				if (currentViewIndex == 3) // step 3 is followed by the drawer slide
					translate();
				else
					fadeIn(); // fade in new layout
			}
		});

		viewGroups[currentViewIndex].startAnimation(fadeOutAnim);
	}

	private void fadeIn() {
		// The index advances before the listener is attached, so all three callbacks refer to the
		// newly shown panel.
		currentViewIndex++;
		fadeInAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				viewGroups[currentViewIndex].setVisibility(View.VISIBLE);
				// Kept disabled during the fade and enabled in onAnimationEnd, so taps are ignored
				// until the panel is fully shown.
				viewGroups[currentViewIndex].setEnabled(false);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				viewGroups[currentViewIndex].setEnabled(true);
			}
		});

		viewGroups[currentViewIndex].startAnimation(fadeInAnim);
	}

	private void translate() {

		final ImageView drawerOffset = (ImageView) findViewById(R.id.tutorial_drawer_offset);
		final ImageView drawerOpen = (ImageView) findViewById(R.id.tutorial_drawer_open);

		float density = GlanceApplication.getScreenDensity();

		// The distance scales with screen density. At density 2.0, the drawer image moves 500
		// pixels up, since negative y is upward.
		float pixels = -250 * density;

		TranslateAnimation translateAnim = new TranslateAnimation(0.0f, 0.0f, 0.0f, pixels);
		translateAnim.setDuration(ANIMATION_DURATION);
		translateAnim.setInterpolator(new LinearInterpolator());
		translateAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// The slid image is replaced by the open-drawer image, and then the next panel
				// fades in.
				drawerOffset.setVisibility(View.GONE);
				drawerOpen.setVisibility(View.VISIBLE);
				fadeIn();
			}
		});

		drawerOffset.startAnimation(translateAnim);

	}

}
