/*
 * Builds a slide-to-unlock control by stacking a stretched background image, a centred label, a
 * progress image and a SeekBar whose thumb is the handle drawable. Dragging the thumb drives
 * onProgressChanged, which fades the label, widens the progress image between minWidth and
 * maxWidth, and notifies the OnUnlockListener when progress reaches 100. Releasing short of 100
 * animates progress back to 0, and that animation passes through the same callback. The width
 * bounds come from the background image's measured size, read in a one-shot layout listener
 * registered at construction and again on each setVisibility call.
 */
package com.solmero.snapdragon.glance.ui.views;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solmero.snapdragon.glance.R;

public class SlideToUnlockView extends RelativeLayout {
    /**
     * Notified from onProgressChanged when progress reaches 100; may be null, in which case
     * dragging only moves the bar.
     */
    private OnUnlockListener listener;

    private SeekBar seekBar;

    private ImageView backgroundImageView;

    private ImageView progressBarImageView;

    private Drawable progressBarDrawable;

    private TextView label;

    /**
     * Width the progress image grows to at full progress; stays 0 until the background view has
     * been laid out.
     */
    private int maxWidth;

    /**
     * Width of the progress image at progress 0; starts as the progress drawable's intrinsic width
     * and is replaced by the background's height after layout.
     */
    private int minWidth;

    /**
     * Intrinsic width of the handle drawable, used to decide which presses may start a drag.
     */
    private int thumbWidth;

    private final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

    /**
     * Duration of the snap-back animation, taken from the platform's short animation time.
     */
    private long animTime;

    /**
     * Public constructor.
     * 
     * @param   context     The view context.
     */
    public SlideToUnlockView(Context context) {
        super(context);
        init(null);
    }

    /**
     * Public constructor.
     * 
     * @param   context     The view context.
     * @param   attrs       Attribute set from the XML.
     */
    public SlideToUnlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Public constructor.
     * 
     * @param   context     The view context.
     * @param   attrs       Attribute set from the XML.
     * @param   defStyle    Style resource to initiate the view.
     */
    public SlideToUnlockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Sets the listener notified when the view is unlocked.
     * 
     * @param   l   The listener to attach to this view.
     */
    public void setOnUnlockListener(OnUnlockListener l) {
        listener = l;
    }

    /**
     * Return this view to its base state immediately.
     */
    public void reset() {
    	// Jumps without animation; if progress was above 0, the change listener runs and restores
    	// the label alpha and the minimum bar width.
    	seekBar.setProgress(0);
    }

    private void init(AttributeSet attrs) {
        animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // With null attrs from the one-argument constructor no XML values are read, so unless the
        // theme supplies the three drawables the checks below throw.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.SlideToUnlockView);
        
        String labelString = ta.getString(R.styleable.SlideToUnlockView_labelText);

        Drawable unlockHandleDrawable = ta.getDrawable(R.styleable.SlideToUnlockView_unlockHandle);
        progressBarDrawable = ta.getDrawable(R.styleable.SlideToUnlockView_progressBar);
        Drawable backgroundDrawable = ta.getDrawable(R.styleable.SlideToUnlockView_backgroundImage);

        // Alpha values use the 0-255 drawable range and default to fully opaque.
        int progressAlpha = ta.getInt(R.styleable.SlideToUnlockView_progressBarAlpha, 255);
        int backgroundAlpha = ta.getInt(R.styleable.SlideToUnlockView_backgroundImageAlpha, 255);

        // The values were read out before recycling, so they stay usable after the TypedArray is
        // released.
        ta.recycle();

        if (unlockHandleDrawable == null)
            throw new IllegalStateException("unlockHandle must be specified in xml");

        if (progressBarDrawable == null)
            throw new IllegalStateException("progressBar must be specified in xml");

        if (backgroundDrawable == null)
            throw new IllegalStateException("backgroundDrawable must be specified in xml");

        minWidth = progressBarDrawable.getIntrinsicWidth();

        progressBarDrawable.setAlpha(progressAlpha);
        backgroundDrawable.setAlpha(backgroundAlpha);

        final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Init background
        backgroundImageView = new ImageView(getContext());
        backgroundImageView.setImageDrawable(backgroundDrawable);
        backgroundImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // Stretched between both parent edges so that its measured width can serve as maxWidth.
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(ALIGN_PARENT_RIGHT);
        backgroundImageView.setLayoutParams(params);

        // Init progress bar
        progressBarImageView = new ImageView(getContext());
        progressBarImageView.setImageDrawable(progressBarDrawable);
        progressBarImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // Init middle text
        label = new TextView(getContext(), attrs);
        final LayoutParams middleParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        middleParams.addRule(CENTER_IN_PARENT);
        label.setLayoutParams(middleParams);
        label.setGravity(Gravity.CENTER);

        if (labelString != null)
            label.setText(labelString);

        // Init seek bar
        seekBar = new SeekBar(getContext());
        seekBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // A solid progress drawable replaces the default track; the separate progress image
        // supplies the visible fill.
        seekBar.setProgressDrawable(new ColorDrawable(Color.BLACK));
        seekBar.setThumb(unlockHandleDrawable);
        // Insets the thumb's travel by half the minimum width on each side; the layout listener
        // reapplies this once minWidth is known.
        seekBar.setPadding(minWidth / 2, 0, minWidth / 2, 0);
        thumbWidth = seekBar.getThumb().getIntrinsicWidth();
        label.setPadding(0, 0, 0, 0);

        // Returning true consumes the event and skips the SeekBar's own touch handling, so only
        // presses that start within the first thumbWidth pixels reach the bar and can drag the
        // thumb; presses further right are swallowed for the whole gesture.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            private boolean validSwipe;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean retVal = false;

                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // With an 80 px handle, a press at x = 50 returns false and the SeekBar drags,
                    // while a press at x = 200 is consumed.
                    validSwipe = event.getX() > thumbWidth;
                    retVal = validSwipe;
                    break;
                case MotionEvent.ACTION_MOVE:
                    retVal = validSwipe;
                    break;
                case MotionEvent.ACTION_UP:
                    retVal = validSwipe;
                    break;
                default:
                	break;
                }

                return retVal;
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                label.setVisibility(View.GONE);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label fades twice as fast as the bar fills: progress 25 gives alpha 0.5 and
                // progress 50 gives 0.
                final float alpha = 1f - (progress * .02f);
                label.setAlpha(alpha);

                // The SeekBar keeps its default maximum of 100, so this fires when the thumb
                // reaches the end; the view does not reset itself afterwards and leaves that to
                // reset().
                if (progress >= 100)
                    if (listener != null)
                        listener.onUnlock();

                // Multiplies before dividing so integer math keeps precision: minWidth 60,
                // maxWidth 300 and progress 50 give 60 + 240 * 50 / 100 = 180.
                progressBarImageView.getLayoutParams().width = minWidth + ((maxWidth - minWidth) * progress / 100);
                progressBarImageView.requestLayout();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                label.setVisibility(View.VISIBLE);

                // Animating the progress property calls setProgress on each frame, so
                // onProgressChanged shrinks the bar and brings back the label as progress returns
                // to 0.
                if (seekBar.getProgress() < 100) {
                    // Animate the bar back to the starting point
                    final ObjectAnimator animator = ObjectAnimator.ofInt(seekBar, "progress", 0);
                    animator.setInterpolator(interpolator);
                    animator.setDuration(animTime);
                    animator.start();
                }
            }
        });

        final LayoutParams seekParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
        		LayoutParams.WRAP_CONTENT);
        seekParams.addRule(ALIGN_LEFT, seekBar.getId());

        progressBarImageView.setLayoutParams(seekParams);

        // maxWidth is unknown until the first layout, so the sizes are read from a listener
        // instead of here.
        updateMinMaxSliderWidth();

        // Add views in order
        addView(backgroundImageView);
        addView(label);
        addView(progressBarImageView);
        addView(seekBar);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Each call registers another one-shot listener, so the sizes are re-read after the next
        // layout pass.
        updateMinMaxSliderWidth();
    }

    private void updateMinMaxSliderWidth() {
        // Guards calls made before init has created the background view.
        if (backgroundImageView != null) {
            backgroundImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @SuppressLint({ "NewApi" })
                @Override
                public void onGlobalLayout() {
                    // Removes itself first, so each registration reads the sizes only once; before
                    // Jelly Bean only the older removal method exists.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        backgroundImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    else
                        backgroundImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // The background's height becomes the minimum bar width, so the fill is never
                    // narrower than the track is tall.
                    minWidth = backgroundImageView.getHeight();
                    maxWidth = backgroundImageView.getWidth();

                    seekBar.setPadding(minWidth / 2, 0, minWidth / 2, 0);
                }
            });
        }
    }

    public interface OnUnlockListener {
        void onUnlock();
    }
}
