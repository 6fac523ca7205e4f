/*
 * Lets this frame and its contents be swiped sideways out of view: the frame takes over a gesture
 * once it is clearly horizontal, then translates and fades itself with the finger. On release it
 * either animates fully off to one side and then calls ViewDismissedCallback, or slides back into
 * place. The down position and the swiping flag are shared by onInterceptTouchEvent and
 * onTouchEvent, so a swipe can be detected in either one. resetDismissedView restores a dismissed
 * view so it can be reused.
 */
package com.solmero.snapdragon.glance.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

@SuppressLint({ "NewApi" })
public class SwipeToDismissView extends FrameLayout {
    // Screen coordinates of the last down event, used as the origin for every drag distance.
    private float downX;

    private float downY;

    private boolean isSwiping;

    private VelocityTracker velocityTracker;

    // Current horizontal drag distance; it is added to incoming events in onTouchEvent and cleared
    // when a gesture ends.
    private float movementX;

    // Touch slop signed in the drag direction and subtracted from the translation, so the view
    // starts moving from 0 instead of jumping by the slop.
    private int swipingSlop;

    // Starts at 1 and is re-read from getWidth on each touch while it is still below 2, that is,
    // until a real width is available.
    private int theViewWidth = 1;

    private int viewSlop;

    private int minSwipeVelocity;

    private int maxSwipeVelocity;

    private ViewDismissedCallback viewDismissedCallback;

    private long animationTime;

    // When false, onTouchEvent still consumes events, but the view neither moves nor dismisses.
    private boolean allowDismiss = true;

    public SwipeToDismissView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeToDismissView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SwipeToDismissView(Context context) {
        super(context);
        init();
    }

    private void init() {
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        viewSlop = vc.getScaledTouchSlop();
        // Sixteen times the platform's minimum fling speed, so only fast flicks dismiss a view
        // that has not been dragged past half its width.
        minSwipeVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxSwipeVelocity = vc.getScaledMaximumFlingVelocity();
        animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public void setAnimationTime(long animationTime) {
        this.animationTime = animationTime;
    }

    public void setViewDismissedCallback(ViewDismissedCallback callback) {
        viewDismissedCallback = callback;
    }

    @SuppressLint({ "ClickableViewAccessibility" })
	@Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getRawX();
            downY = event.getRawY();
            break;
        case MotionEvent.ACTION_UP:
            isSwiping = false;
            break;
        case MotionEvent.ACTION_MOVE:
            final float dX = event.getRawX() - downX;
            final float dY = event.getRawY() - downY;

            if (detectSwipe(dX, dY)) {
                isSwiping = true;
                swipingSlop = dX > 0 ? viewSlop : -viewSlop;
                // Returning true takes the rest of the gesture away from the children and routes
                // it to onTouchEvent.
                return true;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            doActionCancel();
            break;
        default:
            break;
        }

        return isSwiping;
    }

    private boolean detectSwipe(float deltaX, float deltaY) {
        // Horizontal movement must exceed the touch slop and be more than twice the vertical: with
        // a slop of 16, dX 30 and dY 10 qualify, while dY 20 does not.
        return Math.abs(deltaX) > viewSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2;
    }

    public void setAllowDismiss(boolean allow) {
        allowDismiss = allow;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (allowDismiss) {
            // The view itself is translated by about this distance, so shifting the event keeps
            // the positions fed to the velocity tracker following the finger.
            event.offsetLocation(movementX, 0);

            if (theViewWidth < 2)
                theViewWidth = getWidth();

            if (velocityTracker == null)
                velocityTracker = VelocityTracker.obtain();

            velocityTracker.addMovement(event);

            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                doActionMove(event);
                break;
            case MotionEvent.ACTION_UP:
                doActionUp(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                doActionCancel();
                break;
            }
        }

        // Always consumes the event so that a gesture starting here keeps being delivered, even
        // while dismissal is disabled.
        return true;
    }

    private void doActionMove(MotionEvent event) {
        final float dX = event.getRawX() - downX;
        final float dY = event.getRawY() - downY;

        // A gesture that onInterceptTouchEvent never saw as a swipe, such as one where no child
        // handles the touch, starts swiping here.
        if (!isSwiping && detectSwipe(dX, dY)) {
            isSwiping = true;
            swipingSlop = dX > 0 ? viewSlop : -viewSlop;
            movementX = dX;
        }

        if (isSwiping) {
            movementX = dX;
            setTranslationX(dX - swipingSlop);
            // Fades to 0 at half the width: a width of 400 with dX 100 gives alpha 0.5, and dX 200
            // or more gives 0.
            setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(dX) / theViewWidth)));
        }
    }

    private void doActionCancel() {
        animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        movementX = 0;
        downX = 0;
        downY = 0;
        isSwiping = false;
    }

    private void doActionUp(MotionEvent event) {
        final float dX = event.getRawX() - downX;
        boolean dismiss = false;
        boolean dismissToRight = false;

        velocityTracker.addMovement(event);
        // Velocities are in pixels per second.
        velocityTracker.computeCurrentVelocity(1000);

        final float absVelocityX = Math.abs(velocityTracker.getXVelocity());
        final float absVelocityY = Math.abs(velocityTracker.getYVelocity());

        // Dragging past half the width dismisses at any speed, toward the side the finger went.
        if ((Math.abs(dX) > theViewWidth / 2) && isSwiping) {
            dismiss = true;
            dismissToRight = dX > 0;
        } else if (minSwipeVelocity <= absVelocityX && absVelocityX <= maxSwipeVelocity && absVelocityY < absVelocityX
                && isSwiping) {
            // A fling dismisses only if it moves the same way as the drag: dX -50 with velocity
            // -2000 goes left, while a fling back toward the start keeps the view.
            dismiss = ((velocityTracker.getXVelocity() < 0) == (dX < 0));
            dismissToRight = velocityTracker.getXVelocity() > 0;
        }

        if (dismiss) {
            // The callback waits until the slide-out finishes; the view stays off to the side and
            // transparent until resetDismissedView is called.
            animate().translationX(dismissToRight ? theViewWidth : -theViewWidth).alpha(0).setDuration(animationTime)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            doDismiss();
                        }
                    });
        } else if (isSwiping) {
            animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
        }

        // Only onTouchEvent reaches this method, and it creates the tracker first, so the tracker
        // is non-null here.
        velocityTracker.recycle();
        velocityTracker = null;
        movementX = 0;
        downX = 0;
        downY = 0;
        isSwiping = false;
    }

    private void doDismiss() {
        if (viewDismissedCallback != null)
            viewDismissedCallback.onViewDismissed(this);
    }

    public void resetDismissedView() {
        final ViewGroup.LayoutParams lp = this.getLayoutParams();
        // Pins the layout height to the current pixel height and puts the view back in place at
        // full opacity.
        final int height = this.getHeight();
        this.setAlpha(1);
        this.setTranslationX(0);
        lp.height = height;
        this.setLayoutParams(lp);
    }

    @SuppressWarnings("unused")
    private int getMinSwipeVelocity(ViewConfiguration vc) {
        final int val = vc.getScaledMinimumFlingVelocity();
        return val <= 100 ? 100 : val;
    }

    public interface ViewDismissedCallback {
        void onViewDismissed(View view);
    }
}
