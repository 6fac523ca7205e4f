/*
 * Lets the user drag a ListView row sideways; past half the list width the row slides off and its
 * position is reported as dismissed to the left or right. ACTION_DOWN finds the row under the
 * finger and starts a VelocityTracker. ACTION_MOVE moves and fades the row once the drag exceeds
 * the touch slop, cancelling the list's own touch. ACTION_UP either slides the row out or back.
 * After a row slides out, its height is animated, and when the last pending dismissal ends, the
 * collected positions go to the OnListItemDismissedListener and the rows are restored for reuse.
 */
package com.solmero.snapdragon.glance.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

/**
 * Touch listener impl for the ListView controlling which views 
 * will move when touched and how to respond to user 
 * moving the view around and dismissing it
 *
 */
public class ListViewSwipeToDismissListener implements View.OnTouchListener {
  private ListView    theListView;
  private int         listViewSlop;
  /**
   * Starts below 2, so onTouch fetches the list's width and keeps re-fetching while the value
   * stays below 2.
   */
  private int         listViewWidth = 1;
  /**
   * These two flags choose, per direction, whether a dismissed row collapses to 1 pixel (true) or
   * shrinks by only 1 pixel (false).
   */
  private boolean     dismissLeft   = true;
  private boolean     dismissRight  = true;
  private VelocityTracker velocityTracker;
  /**
   * Raw screen X of the down event; every drag distance is measured from it.
   */
  private float       swipingXPos;
  private int         swipingViewPositionInList;
  /**
   * Rows whose height animation has started; they are reported and restored together once
   * numViewsToDismiss returns to zero.
   */
  private List<DismissedView> dismissedViews = Lists.newArrayList();
  private long        animationTime;
  private OnListItemDismissedListener dismissedListener;
  /**
   * Number of dismiss animations started and not yet finished, so positions are reported in one
   * batch.
   */
  private int         numViewsToDismiss;
  private boolean     paused;
  private boolean     isSwiping;
  private View        swipingView;
  /**
   * Reused buffer for the list's screen location.
   */
  private final int[] listViewClickXY = new int[2];
  /**
   * True while a row slides away; onTouch then consumes every event.
   */
  private boolean     animatingAway;
  private OnListItemSwipeListener onListItemSwipeListener;
  /**
   * With a 500 px list, a 100 px drag gives alpha 1 - 1.2*100/500 = 0.76, and the row is fully
   * transparent at about 417 px.
   */
  private static final float FADE_FACTOR              = 1.2f;

  public ListViewSwipeToDismissListener(final ListView listView,
        final long animationTime,
        final OnListItemDismissedListener dismissedListener) {
    final ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
    // Distance a finger must move before the drag counts as a swipe.
    listViewSlop = vc.getScaledTouchSlop();
    this.animationTime = animationTime;
    this.theListView = listView;
    this.dismissedListener = dismissedListener;
  }
  
  public ListViewSwipeToDismissListener(final ListView listView,
      final long animationTime,
      final OnListItemDismissedListener dismissedListener,
      boolean dismissLeft,
      boolean dismissRight) { 
      this(listView, animationTime, dismissedListener);
      this.dismissLeft = dismissLeft;
      this.dismissRight = dismissRight;
  }
  
  public void setOnListItemScrolledListener(OnListItemSwipeListener listener) { 
    this.onListItemSwipeListener = listener;
  }
  
  public void setEnabled(boolean enabled) {
    paused = !enabled;
  }
  
  public AbsListView.OnScrollListener makeDefaultScrollListener() {
    return new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        // Swiping pauses while the list scrolls under a finger and resumes on idle or fling.
        setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
      }

      @Override
      public void onScroll(final AbsListView view, final int firstVisibleItem,
          final int visibleItemCount, final int totalItemCount) {
      }
    };
  }

  @Override
  public boolean onTouch(final View view, final MotionEvent motionEvent) {
    boolean handled = false;
    if (animatingAway) {
      handled = true;
    } else {

      // The width is read on a touch instead of in the constructor.
      if (listViewWidth < 2) {
        listViewWidth = theListView.getWidth();
      }
      switch (motionEvent.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: {
          handled = doActionDown(view, motionEvent);
          break;
        }

        case MotionEvent.ACTION_UP: {
          handled = doActionUp(motionEvent);
          break;
        }
  
        case MotionEvent.ACTION_MOVE: {
          handled = doActionMove(motionEvent);
          break;
        }
      }
    }
    return handled;
  }
  
  private boolean doActionMove(MotionEvent motionEvent) { 
    boolean handled = true;
    // The tracker exists only from a down that hit a row until the next up.
    if (velocityTracker == null || paused) {
      handled = false;
    } else {
      velocityTracker.addMovement(motionEvent);
      final float deltaX = motionEvent.getRawX() - swipingXPos;
      if (Math.abs(deltaX) > listViewSlop) {
        // Once the slop is passed, isSwiping stays true until the up event, even if the finger
        // comes back within the slop.
        isSwiping = true;
        theListView.requestDisallowInterceptTouchEvent(true);
        // Cancel ListView's touch (un-highlighting the item)
        final MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
        // The cancel keeps the original pointer index bits.
        cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
            (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
        theListView.onTouchEvent(cancelEvent);
        cancelEvent.recycle();
      }
      // The listener is told on every move whether a swipe is active, and gets null and false at
      // the up event.
      if (onListItemSwipeListener != null) { 
        onListItemSwipeListener.onListItemSwiping(swipingView, isSwiping);
      }

      if (isSwiping) {
        swipingView.setTranslationX(deltaX);
        swipingView.setAlpha(Math.max(0f, Math.min(1f,
            1f - FADE_FACTOR * Math.abs(deltaX) / listViewWidth)));
      } else {
        // Before the slop is passed, false lets the list treat the event as a normal tap or
        // scroll.
        handled = false;
      }
    }
    
    return handled;
  }
  
  private boolean doActionUp(MotionEvent motionEvent) {
    if (velocityTracker != null) {
      final float deltaX = motionEvent.getRawX() - swipingXPos;
      velocityTracker.addMovement(motionEvent);
      velocityTracker.computeCurrentVelocity(500);
        boolean dismiss = false;
        boolean swipedRight = false;
        // Only the distance decides: on a 480 px list the drag must exceed 240 px, and its sign
        // gives the direction.
        if (Math.abs(deltaX) > listViewWidth / 2) {
            dismiss = true;
            swipedRight = deltaX > 0;
        }
      if (dismiss) {
        // dismiss
        final View fingerDownView = swipingView;
        final int fingerDownPosition = swipingViewPositionInList;
        final boolean viewMovingRight = swipedRight;
        // Counted before the slide starts, so the batch in DismissedAnimator waits for this row
        // too.
        ++numViewsToDismiss;
        final ViewPropertyAnimator animate = swipingView
            .animate();
        // Slides one full list width in the swipe direction while fading out.
        animate.translationX(viewMovingRight ? listViewWidth : -listViewWidth)
            .alpha(0).setDuration(animationTime)
            .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationStart(Animator animation) {
            animatingAway = true;
          }
          @Override
          public void onAnimationEnd(final Animator animation) {
            animatingAway = false;
            // The flag for the swipe direction decides how far the row's height is animated.
            doDismiss(fingerDownView, fingerDownPosition, viewMovingRight,
                viewMovingRight ? dismissRight : dismissLeft);
          }
        });
      } else {
        // cancel
        swipingView.animate()
            .translationX(0).alpha(1)
            .setDuration(animationTime)
            .setListener(null);
      }
      // Resets all swipe state so the next down starts a fresh gesture.
      velocityTracker.recycle();
      velocityTracker = null;
      swipingXPos = 0;
      swipingView = null;
      swipingViewPositionInList = ListView.INVALID_POSITION;
      isSwiping = false;
      if (onListItemSwipeListener != null) { 
        onListItemSwipeListener.onListItemSwiping(null, false);
      }
      // Cleared here; the slide-out's onAnimationStart sets it again while that animation runs.
      animatingAway = false;
    }
    // Always false, so the list still receives the up event.
    return false;
  }
  
  private boolean doActionDown(View view, MotionEvent motionEvent) { 
    boolean handled = false;
    if (!paused) {
      final Rect rect = new Rect();
      theListView.getLocationOnScreen(listViewClickXY);
      final int childCount = theListView.getChildCount();
      // Raw screen coordinates are made list-relative to match child hit rects: a raw X of 300 on
      // a list at screen X 20 gives 280.
      final int x = (int) motionEvent.getRawX() - listViewClickXY[0];
      final int y = (int) motionEvent.getRawY() - listViewClickXY[1];
      View child;
      for (int i = 0; i < childCount; i++) {
        child = theListView.getChildAt(i);
        child.getHitRect(rect);
        // The first child containing the point wins; if none does, swipingView stays as the last
        // up left it, normally null, and no tracker starts.
        if (rect.contains(x, y)) {
          swipingView = child;
          break;
        }
      }
      try { 
        if (swipingView != null) {
          swipingXPos = motionEvent.getRawX();
          swipingViewPositionInList = theListView.getPositionForView(swipingView);
          velocityTracker = VelocityTracker.obtain();
          velocityTracker.addMovement(motionEvent);
        } 
        // Any exception thrown here leaves handled false.
        view.onTouchEvent(motionEvent); // this just imitates click behavior like a MotionEvent.ACTION_DOWN would have done
        handled = true;
      } catch (Exception e) { 
      }
    }
    return handled;
  }
  
  private void doDismiss(final View dismissView, final int dismissPosition,
      final boolean swipingRight, boolean toMinHeight) {
    // One LayoutParams object is changed and reapplied on each animation frame.
    final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
    final int originalHeight = dismissView.getHeight();
    ValueAnimator animator;
    // For example, a 120 px row goes 120 to 1 when this flag is set, otherwise 120 to 119, over
    // animationTime.
    if (toMinHeight) {
      animator = ValueAnimator
                      .ofInt(originalHeight, 1)
                      .setDuration(animationTime);
    } else {
      animator = ValueAnimator
                     .ofInt(originalHeight, originalHeight - 1)
                     .setDuration(animationTime);
    }
    animator.addListener(new DismissedAnimator(swipingRight));
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(final ValueAnimator animator) {
        lp.height = (Integer) animator.getAnimatedValue();
        dismissView.setLayoutParams(lp);
      }
    });
    // The position is recorded now for the batched report.
    dismissedViews.add(new DismissedView(dismissView, dismissPosition));
    animator.start();   
  }
  
  private int getMinSwipeVelocity(ViewConfiguration viewConfiguration) {
    // The platform's minimum fling velocity, raised to at least 100.
    int minVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
    if (minVelocity <= 100) {
      minVelocity = 100;
    }
    return minVelocity;
  }

  /**
   * Disables the list while a row's height animates; the last animation in a batch to finish
   * reports all positions and restores the rows.
   */
  private final class DismissedAnimator extends AnimatorListenerAdapter {
    private final boolean swipingRight;

    DismissedAnimator(final boolean swipingRight) {
      this.swipingRight = swipingRight;
    }

    @Override
    public void onAnimationStart(Animator animation) {
      // Disabled so taps cannot land on rows that are shifting.
      theListView.setEnabled(false);
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
      --numViewsToDismiss;
      if (numViewsToDismiss == 0) {
        // compareTo is reversed, so positions come out highest first, for example [7, 3, 1];
        // removing items in that order leaves the remaining positions valid.
        Collections.sort(dismissedViews);

        final int[] dismissPositions = new int[dismissedViews.size()];
        for (int i = dismissedViews.size() - 1; i >= 0; i--) {
          dismissPositions[i] = dismissedViews.get(i).position;
        }
        // The direction of the animation that finished last applies to the whole batch.
        if (swipingRight) {
          dismissedListener.onListItemDismissedRight(theListView, dismissPositions);
        } else {
          dismissedListener.onListItemDismissedLeft(theListView, dismissPositions);
        }
        // The list recycles row views, so alpha, offset and height are reset before reuse.
        for (final DismissedView view : dismissedViews) {
          view.view.setAlpha(1f);
          view.view.setTranslationX(0);
          final ViewGroup.LayoutParams lp = view.view
              .getLayoutParams();  
          // The child index is the adapter position minus the first visible position; the next
          // row's height is copied.
          final View childLowerInList = theListView.getChildAt(
              view.position + 1 - theListView.getFirstVisiblePosition());
          if (childLowerInList != null) {
            /**
             * Set the height of this view based on
             * the lower view in the list.
             */
            lp.height = childLowerInList.getLayoutParams().height;
          } else {
           /**
             * This view is the last in the ListView: rows wrap their content.
             */
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
          } 
          view.view.setLayoutParams(lp);
        }
        dismissedViews.clear();
      }
      // Re-enabled after every height animation, not only the last in a batch.
      theListView.setEnabled(true);
    }
  }
  
  private final class DismissedView implements
                        Comparable<DismissedView> {
     public View view;
     public int position;

     DismissedView(final View view, final int position) {
       this.view = view;
       this.position = position;
     }

     @Override
     public int compareTo(final DismissedView other) {
       // Reversed comparison: larger positions sort first.
       return other.position - this.position;
     }
  }
  
  /**
   * An interface for subscribing to events on a ListView where an item
   * was dismissed after being swiped.
   * 
   *
   * @see ListViewSwipeToDismissListener#ListViewSwipeToDismissListener
   */
  public static interface OnListItemDismissedListener {
     
     /**
      * Method to be called for dismissal of ListView items.
      * 
      * @param listView the ListView. Can be used for deleting the elements
      * @param dismissPositions The list item positions.
      */
    void onListItemDismissedLeft(final ListView listView,
                         final int[] dismissPositions);
    
    /**
     * Method to be called for dismissal of ListView items.
     * 
     * @param listView the ListView. Can be used for deleting the elements
     * @param dismissPositions The list item positions.
     */
   void onListItemDismissedRight(final ListView listView,
                        final int[] dismissPositions);
  }
  
  public static interface OnListItemSwipeListener
  { 
      /**
       * Called on each move with the row and whether it is past the slop, and with null and false
       * when the finger lifts.
       */
      public void onListItemSwiping(View view, boolean isScrolling);
  }
}
