package com.solmero.snapdragon.glance.ui.fragments.launcher;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import com.solmero.snapdragon.glance.util.Util;

/**
 * A layout holding a content view and a sliding panel that slides up over it.
 */
public class LauncherPanelLayout extends ViewGroup {

	public static final String TAG = LauncherPanelLayout.class.getName();

	/**
	 * Default peeking out panel height
	 */
	private static final int DEFAULT_PANEL_HEIGHT = 80;

	/**
	 * Default height of the shadow above the peeking out panel
	 */
	private static final int DEFAULT_SHADOW_HEIGHT = 4; // dp;

	/**
	 * Minimum velocity that will be detected as a fling
	 */
	private static final int MIN_FLING_VELOCITY = 400; // dips per second

	private boolean useDragViewsTouchEvents;
	private boolean slidingEnabled;
	private boolean slidingPanelHit;
	private float motionX;
	private float motionY;
	private int globalTouchSlop;
	private boolean expanding;

	/**
	 * When set, the next layout pass recomputes the sliding panel bounds.
	 */
	private boolean needsChildLayout = true;

	/**
	 * Minimum height of the sliding panel
	 */
	private int slidingPanelCollapsedHeight;

	/**
	 * Height of the shadow drawn above the sliding panel.
	 */
	private final int shadowHeight;
	private Drawable shadowDrawable;
	private SlideListener slideListener;
	private float slideOffset;
	private int slideRange;
	private int slidingPanelExpandedTop;
	private View slidingPanelView;
	private final ViewDragHelper viewDragHelper;
	private PanelCollapsedListener panelCollapsedListener;

	/**
	 * These arrays are reused by isPanelHit on every down event.
	 */
	private final int[] viewLocation = new int[2];
	private final int[] parentLocation = new int[2];

	public LauncherPanelLayout(final Context context) {
		this(context, null);
	}

	public LauncherPanelLayout(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LauncherPanelLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		// dp are converted to px and rounded to the nearest pixel. At density 2.0, 80 dp gives
		// 160.5, which becomes 160 px.
		slidingPanelCollapsedHeight = (int) (DEFAULT_PANEL_HEIGHT * metrics.density + 0.5f);
		shadowHeight = (int) (DEFAULT_SHADOW_HEIGHT * metrics.density + 0.5f);

		// ViewGroups skip draw() by default, and without this the shadow in draw() would never
		// paint.
		setWillNotDraw(false);

		viewDragHelper = ViewDragHelper.create(this, new DragHelperCallback());
		// The fling threshold is scaled the same way, so 400 dp/s at density 2.0 is 800 px/s.
		viewDragHelper.setMinVelocity(metrics.density * MIN_FLING_VELOCITY);
		slidingEnabled = true;
		useDragViewsTouchEvents = true;
		globalTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private static boolean backgroundIsOpaque(final View view) {
		final Drawable bg = view.getBackground();
		return bg != null && bg.getOpacity() == PixelFormat.OPAQUE;
	}

	public void setSlidingPanelCollapsedHeight(final int val) {
		this.slidingPanelCollapsedHeight = val;
		requestLayout();
	}

	public void setPanelSlideListener(final SlideListener listener) {
		slideListener = listener;
	}

	/**
	 * Sets the Drawable to use for the shadow above collapsed sliding panel
	 *
	 * @param drawable to use as a shadow
	 */
	public void setShadow(final Drawable drawable) {
		shadowDrawable = drawable;
	}

	/**
	 * Set whether or not the panel can be slid
	 *
	 * @param enabled
	 *            boolean flag if it can be slid
	 */
	public void setSlidingEnabled(final boolean enabled) {
		slidingEnabled = enabled;
	}

	/**
	 * Set whether touch events inside the sliding panel should be rerouted to
	 * the drag view.
	 *
	 * @param enabled
	 *            True if touch events inside the sliding panel are rerouted to
	 *            the drag view,
	 *            false otherwise.
	 */
	public void useDragViewTouchEvents(final boolean enabled) {
		useDragViewsTouchEvents = enabled;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Re-attaching makes the next layout recompute the bounds and start collapsed.
		needsChildLayout = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		needsChildLayout = true;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (widthMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException("Width must have an exact value or MATCH_PARENT");
		} else if (heightMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException("Height must have an exact value or MATCH_PARENT");
		}

		// Padding is excluded, so children share only the inner height.
		final int layoutHeight = heightSize - getPaddingTop() - getPaddingBottom();
		int panelHeight = slidingPanelCollapsedHeight;
		final int childCount = getChildCount();

		// Child 0 is always the content and child 1 is always the panel. Other methods index them
		// directly.
		if (childCount != 2) {
			throw new IllegalStateException("Must contain exactly 2 child views; a content view and a"
					+ " sliding view (in that order)");
		}

		// If the panel is GONE, the content gets the full height instead of leaving room for the
		// collapsed strip.
		if (getChildAt(1).getVisibility() == GONE) {
			panelHeight = 0;
		}

		// This stays null when the panel is GONE. Drawing, hit testing, sliding and
		// hideSlidingPanel then do nothing.
		slidingPanelView = null;

		// Measure based on child LayoutParams width/height.
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			final LayoutParams lp = (LayoutParams) child.getLayoutParams();

			// The second child is the sliding panel; the content view leaves
			// room for the collapsed panel.
			if (child.getVisibility() != GONE) {
				int height = layoutHeight;
				if (i == 1) {
					// onLayout and tryCaptureView use this flag to find the panel.
					lp.slidingView = true;
					slidingPanelView = child;
				} else {
					height -= panelHeight;
				}

				int childWidthSpec;
				if (lp.width == LayoutParams.WRAP_CONTENT) {
					childWidthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST);
				} else if (lp.width == LayoutParams.MATCH_PARENT) {
					childWidthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
				} else {
					childWidthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
				}

				int childHeightSpec;
				if (lp.height == LayoutParams.WRAP_CONTENT) {
					childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
				} else if (lp.height == LayoutParams.MATCH_PARENT) {
					childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
				} else {
					childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
				}

				child.measure(childWidthSpec, childHeightSpec);
			}
		}

		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		final int paddingLeft = getPaddingLeft();
		final int paddingTop = getPaddingTop();

		final int childCount = getChildCount();
		int yStart = paddingTop;
		int childTop = paddingTop;

		if (needsChildLayout) {
			// Start by setting the slide offset to 1 ==> collapsed state.
			slideOffset = 1;
		}

		for (int i = 0; i < childCount; i++) {
			// Every child is cast to ViewGroup, so both the content view and the panel must be
			// ViewGroups or layout throws ClassCastException.
			final ViewGroup child = (ViewGroup) getChildAt(i);

			if (child.getVisibility() == GONE) {
				continue;
			}

			final LayoutParams lp = (LayoutParams) child.getLayoutParams();
			final int childHeight = child.getMeasuredHeight();

			if (lp.slidingView) {
				// Recompute the sliding bounds from the panel's children on a fresh layout
				if (needsChildLayout) {
					int sumChildHeight = 0;
					for (int gcIndex = 0; gcIndex < child.getChildCount(); gcIndex++) {
						sumChildHeight += child.getChildAt(gcIndex).getMeasuredHeight();
					}
					// The panel is laid out taller than it shows: its expanded top is its measured
					// height minus the sum of its children's heights, plus top padding. For
					// example, a 1000 px panel whose children total 600 px, with no padding and a
					// collapsed height of 160, gives an expanded top of 400 and a slideRange of
					// 440.
					slidingPanelExpandedTop = childHeight - sumChildHeight + getPaddingTop();
					slideRange = sumChildHeight - slidingPanelCollapsedHeight;

					// On a fresh layout slideOffset is 1, so the panel top is childHeight minus
					// the collapsed height, plus padding. With the numbers above that is 1000 -
					// 160 = 840, which equals the expanded top plus slideRange.
					childTop = (int) (childHeight - (slidingPanelCollapsedHeight * slideOffset)) + childTop;

				} else {
					// Later layout passes keep the panel at its current offset, so a relayout
					// during a drag does not snap it back. An offset of 0.5 gives 400 + 220 = 620.
					childTop =  (int) (slidingPanelExpandedTop + (slideOffset * slideRange));
				}
			} else {
				childTop = yStart;
			}
			final int childBottom = childTop + childHeight;
			final int childLeft = paddingLeft;
			final int childRight = childLeft + child.getMeasuredWidth();

			child.layout(childLeft, childTop, childRight, childBottom);
			// getHeight is read after child.layout, so it is the height just assigned.
			yStart += child.getHeight();
		}

		if (needsChildLayout) {
			updateContentViewVisibility();
		}

		needsChildLayout = false;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A height change requires the sliding panel bounds to be recomputed.
		if (h != oldh) {
			needsChildLayout = true;
		}
	}

	/**
	 * Forces the sliding panel bounds to be recomputed on the next layout.
	 */
	public void requestChildLayout() {
		needsChildLayout = true;
		requestLayout();
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {

		final int action = MotionEventCompat.getActionMasked(ev);

		// While expanding is set, only ACTION_DOWN gets past this check, and that event clears the
		// flag again.
		if (!slidingEnabled || (expanding && action != MotionEvent.ACTION_DOWN)) {
			viewDragHelper.cancel();
			return super.onInterceptTouchEvent(ev);
		}

		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			viewDragHelper.cancel();
			return false;
		}

		final float x = ev.getX();
		final float y = ev.getY();
		boolean interceptForDrag = false;

		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				expanding = false;
				motionX = x;
				motionY = y;
				slidingPanelHit = isPanelHit((int) x, (int) y);
				if (slidingPanelHit && !useDragViewsTouchEvents) {
					interceptForDrag = true;
				}
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				final float adx = Math.abs(x - motionX);
				final float ady = Math.abs(y - motionY);
				final int slop = viewDragHelper.getTouchSlop();

				if (useDragViewsTouchEvents) {
					// A horizontal move past the slop, with little vertical movement, is left to
					// the children. A clear vertical move is intercepted only if it started on the
					// panel.
					if (adx > globalTouchSlop && ady < globalTouchSlop) {
						return super.onInterceptTouchEvent(ev);
					} else if (ady > globalTouchSlop) {
						interceptForDrag = slidingPanelHit;
					}
				}
				// A move past the drag helper's slop that is more horizontal than vertical gives
				// up the panel drag. Setting expanding makes the check at the top ignore the rest
				// of this gesture until the next ACTION_DOWN.
				if (ady > slop && adx > ady) {
					viewDragHelper.cancel();
					expanding = true;
					return false;
				}
			}
		}

		// The drag helper only steals the gesture when the down event landed on the panel.
		final boolean helperIntercepts = slidingPanelHit && viewDragHelper.shouldInterceptTouchEvent(ev);
		return interceptForDrag || helperIntercepts;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		if (!slidingEnabled) {
			return super.onTouchEvent(ev);
		}
		// While sliding is enabled, every event is consumed and fed to the drag helper.
		viewDragHelper.processTouchEvent(ev);
		return true;
	}

	@Override
	public void computeScroll() {
		// The settle animation advances once per frame, and the invalidate is reposted until the
		// helper reports it is done.
		if (viewDragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	/**
	 * Set sliding panel to expanded state.
	 */
	public void expandPanel() {

		if (!isSlidingPaneVisible()) {
			showSlidingPanel();
		}
		// Before the first layout the bounds are unknown, so no animation starts and only the flag
		// changes.
		if (needsChildLayout || smoothSlideTo(0f)) {
			expanding = true;
		}
	}

	/**
	 * Set sliding panel to collapsed state.
	 */
	public void collapsePanel() {

		if (needsChildLayout || smoothSlideTo(1f)) {
			expanding = false;
		}
	}

	/**
	 * Set sliding panel to collapsed state.
	 */
	public void collapsePanel(final PanelCollapsedListener listener) {

		// The listener fires once and is cleared after the next collapse dispatch. A second call
		// made before that replaces it.
		panelCollapsedListener = listener;
		if (needsChildLayout || smoothSlideTo(1f)) {
			expanding = false;
		}
	}

	/**
	 * @return Sliding panel view in panel layout.
	 */
	public View getSlidingPanelView() {
		return slidingPanelView;
	}

	/**
	 * Check if the sliding panel is currently expanded.
	 *
	 * @return true if the panel is currently expanded
	 */
	public boolean isExpanded() {
		// Until a layout has computed the bounds, the panel always reports not expanded.
		return !needsChildLayout && slideOffset == 0;
	}

	/**
	 * Check if the sliding pane is visible.
	 *
	 * @return true if the sliding pane is visible
	 */
	public boolean isSlidingPaneVisible() {
		return getChildAt(1).getVisibility() == View.VISIBLE;
	}

	/**
	 * Show the sliding panel view.
	 */
	public void showSlidingPanel() {
		final View slidingView = getChildAt(1);
		// The panel is shown from either INVISIBLE or GONE, and relayout is requested only when it
		// actually changes.
		if (slidingView.getVisibility() == View.GONE || slidingView.getVisibility() == View.INVISIBLE) {
			slidingView.setVisibility(View.VISIBLE);
			// found again at once, so a slide can start before the next measure
			slidingPanelView = slidingView;
			requestLayout();
		}
	}

	/**
	 * Hide the sliding panel view.
	 */
	public void hideSlidingPanel() {
		if (slidingPanelView != null) {
			slidingPanelView.setVisibility(View.GONE);
			// content hidden under the opaque panel shows again
			setAllChildrenVisible();
			requestLayout();
		}
	}

	protected boolean smoothSlideTo(final float slideOffset) {
		// An offset of 0 targets the expanded top and 1 the collapsed top.
		final int y = (int) (slidingPanelExpandedTop + (slideOffset * slideRange));
		if (slidingPanelView != null && viewDragHelper.smoothSlideViewTo(slidingPanelView, slidingPanelView.getLeft(), y)) {
			// The content may have been left INVISIBLE, so it must be shown again before the panel
			// starts to move.
			setAllChildrenVisible();
			ViewCompat.postInvalidateOnAnimation(this);
			return true;
		}
		return false;
	}

	@Override
	public void draw(final Canvas c) {
		super.draw(c);

		if (slidingPanelView == null) {
			return;
		}

		final int right = slidingPanelView.getRight();
		// The shadow fills a strip shadowHeight tall directly above the panel's current top. It is
		// painted after super.draw, so it lies over the content.
		final int top = slidingPanelView.getTop() - shadowHeight;
		final int bottom = slidingPanelView.getTop();
		final int left = slidingPanelView.getLeft();

		if (shadowDrawable != null) {
			shadowDrawable.setBounds(left, top, right, bottom);
			shadowDrawable.draw(c);
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams();
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(final ViewGroup.LayoutParams p) {
		return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(final ViewGroup.LayoutParams p) {
		// Params of any other type fail this check, so the framework converts them with
		// generateLayoutParams.
		return p instanceof LayoutParams && super.checkLayoutParams(p);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(final AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	/**
	 * If possible, set the content view visibility to INVISIBLE in order to
	 * minimize
	 * overdraw. It is only possible to do this if the sliding panel is opaque
	 */
	protected void updateContentViewVisibility() {
		// The rectangle stays zero-sized when the panel is not opaque. The content is then hidden
		// only if its clamped bounds are empty at the origin.
		int l = 0;
		int t = 0;
		int r = 0;
		int b = 0;

		final int left = getPaddingLeft();
		final int top = getPaddingTop();
		final int right = getWidth() - getPaddingRight();
		final int bottom = getHeight() - getPaddingBottom();

		if (slidingPanelView != null && backgroundIsOpaque(slidingPanelView)) {
			l = slidingPanelView.getLeft();
			t = slidingPanelView.getTop();
			r = slidingPanelView.getRight();
			b = slidingPanelView.getBottom();
		}

		final View child = getChildAt(0);
		final int clampedChildLeft = Math.max(left, child.getLeft());
		final int clampedChildTop = Math.max(top, child.getTop());
		final int clampedChildRight = Math.min(right, child.getRight());
		final int clampedChildBottom = Math.min(bottom, child.getBottom());
		int vis;
		// The content is hidden only when the opaque panel covers the whole padded part of it.
		if (clampedChildLeft >= l && clampedChildTop >= t && clampedChildRight <= r
				&& clampedChildBottom <= b) {
			vis = INVISIBLE;
		} else {
			vis = VISIBLE;
		}
		child.setVisibility(vis);
	}

	protected void setAllChildrenVisible() {
		for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == INVISIBLE) {
				child.setVisibility(VISIBLE);
			}
		}
	}

	private void dispatchOnPanelExpanded(final View panel) {
		if (slideListener != null) {
			slideListener.onPanelExpanded(panel);
		}
		sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
	}

	private void dispatchOnPanelCollapsed(final View panel) {
		if (slideListener != null) {
			slideListener.onPanelCollapsed(panel);
		}

		if (panelCollapsedListener != null) {
			panelCollapsedListener.onPanelCollapsed(panel);
			// Clearing the listener here makes it one-shot.
			panelCollapsedListener = null;
		}

		sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
	}

	private boolean isPanelHit(final int x, final int y) {
		if (slidingPanelView == null) {
			return false;
		}
		// Both positions are on-screen coordinates because x and y are relative to this layout.
		// Adding the layout's own origin puts them in the same space.
		slidingPanelView.getLocationOnScreen(viewLocation);
		getLocationOnScreen(parentLocation);
		final int absOffsetX = parentLocation[0] + x;
		final int absOffsetY = parentLocation[1] + y;
		// The bounds are half-open, so the right and bottom edges miss.
		return absOffsetX >= viewLocation[0] && absOffsetX < viewLocation[0] + slidingPanelView.getWidth()
				&& absOffsetY >= viewLocation[1]
				&& absOffsetY < viewLocation[1] + slidingPanelView.getHeight();
	}

	private void dispatchOnPanelSlide(final View panel) {
		if (slideListener != null) {
			slideListener.onPanelSlide(panel, slideOffset);
		}
	}

	/**
	 * A callback for panel collapsing...
	 */
	public interface PanelCollapsedListener {
		void onPanelCollapsed(final View panel);
	}

	/**
	 * A panel can change positions within the sliding up layout. This listener allows you to
	 * respond to
	 * changes and perform additional actions when a change occurs.
	 */
	public interface SlideListener {
		/**
		 * Called while the panel moves.
		 *
		 * @param panel
		 *            - The panel view
		 * @param slideOffset
		 * 		1=collapsed, 0=expanded
		 */
		void onPanelSlide(final View panel, final float slideOffset);

		/**
		 * Called when the panel has settled in a position other than expanded.
		 *
		 * @param panel
		 *            - The collapsing panel view
		 */
		void onPanelCollapsed(final View panel);

		/**
		 * Called when the panel has settled in the expanded position.
		 *
		 * @param panel
		 *            - The expanded panel view
		 */
		void onPanelExpanded(final View panel);
	}

	/**
	 * Drag helper helps us control the sliding panel...
	 */
	private final class DragHelperCallback extends ViewDragHelper.Callback {

		/**
		 * Only capture the view if it's the sliding panel
		 */
		@Override
		public boolean tryCaptureView(final View child, final int pointerId) {
			// No capture happens while a horizontal gesture or an expandPanel call has set
			// expanding.
			return !expanding && ((LayoutParams) child.getLayoutParams()).slidingView;
		}

		@Override
		public void onViewDragStateChanged(final int state) {
			// When the helper goes idle, an offset of exactly 0 reports expanded. Any other
			// resting offset reports collapsed.
			if (viewDragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {

				if (slideOffset == 0) {
					// When the panel rests expanded, the content may be hidden if an opaque panel
					// covers it.
					updateContentViewVisibility();
					dispatchOnPanelExpanded(slidingPanelView);

				} else {
					dispatchOnPanelCollapsed(slidingPanelView);
				}
			}
		}

		@Override
		public void onViewCaptured(final View capturedChild, final int activePointerId) {
			// Make all child views visible in preparation for sliding things around
			setAllChildrenVisible();
		}

		@Override
		public void onViewPositionChanged(final View changedView, final int left, final int top, final int dx, final int dy) {
			final int topBound = slidingPanelExpandedTop;
			// This maps the top back to an offset, so the top of 620 gives (620 - 400) / 440 =
			// 0.5. The float division does not throw when slideRange is 0; it yields Infinity or
			// NaN.
			slideOffset = (float) (top - topBound) / slideRange;
			dispatchOnPanelSlide(slidingPanelView);
			invalidate();
		}

		@Override
		public void onViewReleased(final View releasedChild, final float xvel, final float yvel) {
			int topBound = slidingPanelExpandedTop;

			// Nothing to settle when the panel is already collapsed and not flung upwards.
			final boolean isScrollingUp = (yvel != 0.0f) && (Util.sign(yvel) != 1);
			if (!isScrollingUp && slideOffset == 1) {
				return;
			}

			// A downward fling settles collapsed, anything else settles expanded
			if (yvel > 0) {
				topBound += slideRange;
			}

			viewDragHelper.settleCapturedViewAt(releasedChild.getLeft(), topBound);
			invalidate();
		}

		@Override
		public int getViewVerticalDragRange(final View child) {
			return slideRange;
		}

		@Override
		public int clampViewPositionVertical(final View child, final int top, final int dy) {
			final int topBound = slidingPanelExpandedTop;
			final int bottomBound = topBound + slideRange;
			// The top is clamped between the expanded top and the collapsed top.
			return Math.min(Math.max(top, topBound), bottomBound);
		}
	}

	public static final class LayoutParams extends ViewGroup.MarginLayoutParams {

		private static final int[] ATTRS = new int[] {
				android.R.attr.layout_weight
		};

		/**
		 * Whether this child is the sliding panel.
		 */
		boolean slidingView;

		public LayoutParams() {
			// Children default to filling the layout.
			super(MATCH_PARENT, MATCH_PARENT);
		}

		public LayoutParams(final ViewGroup.LayoutParams source) {
			super(source);
		}

		public LayoutParams(final ViewGroup.MarginLayoutParams source) {
			super(source);
		}

		public LayoutParams(final Context c, final AttributeSet attrs) {
			super(c, attrs);

			final TypedArray ta = c.obtainStyledAttributes(attrs, ATTRS);

			ta.recycle();
		}
	}
}
