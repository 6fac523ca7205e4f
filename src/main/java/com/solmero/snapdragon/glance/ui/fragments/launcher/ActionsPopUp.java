package com.solmero.snapdragon.glance.ui.fragments.launcher;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.solmero.snapdragon.glance.GlanceApplication;
import com.solmero.snapdragon.glance.R;

import java.util.List;

/**
 * <ul>
 * <li>
 * A Popup window that hosts action items
 * </ul>
 * </p> <h1>Delegates</h1>
 * <ul>
 * <li>
 * Can be constructed using the {@link com.solmero.snapdragon.glance.ui.fragments.launcher.ActionsPopUp.Builder}
 * <li>
 * Its main constructor: {@link com.solmero.snapdragon.glance.ui.fragments.launcher.ActionsPopUp#ActionsPopUp(android.content.Context, String, com.solmero.snapdragon.glance.ui.fragments.launcher.ActionsPopUp.Orientation, boolean)}<br/>
 * is invoked by the {@link com.solmero.snapdragon.glance.ui.fragments.launcher.ActionsPopUp.Builder#createActionsPopUp()}
 * <li>
 * Can be customized with items using {@link #addView(android.view.View, int)} or {@link #addActionItem(com.solmero.snapdragon.glance.ui.fragments.launcher.ActionsPopUp.Item)}
 * </ul>
 */
public class ActionsPopUp extends PopupWindow implements PopupWindow.OnDismissListener {

    /**
     * Gap between items in dp. The constructor converts it to pixels once.
     */
    private static final float DEFAULT_PADDING = 10f;

    private final int[] anchorLocation = new int[2];
    private final String title;

    private final LayoutInflater layoutInflater;
    private final int screenWidth;
    private final int screenHeight;
    private final int defaultPadding;
    private final Orientation orientation;

    private LinearLayout itemContainer;
    private ImageView arrowDown;
    private ImageView arrowUp;
    private ScrollView contentScroller;
    private View rootView;

    private OnActionsPopUpDismissListener dismissListener;
    private OnActionsPopUpItemClickListener itemClickListener;
    private List<Item> actionItems = Lists.newArrayList();
    private View anchor;
    private View parent;
    private int nextItemPos;

    /**
     * <ul>
     * <li>
     * Is used by the {@link com.solmero.snapdragon.glance.ui.fragments.launcher.ActionsPopUp.Builder} to create instances of
     * this class.
     * </ul>
     *
     * @param context          Application context
     * @param title            Optional title
     * @param orientation      The orientation of the pop up. Restricted to 2 values
     * @param outsideTouchable true, will dismiss the pop up when the user touches a location in his/her UI that is not the
     *                         pop up
     */
    protected ActionsPopUp(Context context, String title, Orientation orientation, boolean outsideTouchable) {
        super(context);

        this.title = title;
        this.orientation = orientation;
        layoutInflater = LayoutInflater.from(context);

        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Screen size is read once here. Every later show() positions against these stored values.
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();

        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(outsideTouchable);
        setFocusable(true);
        setTouchable(true);
        // Rounds dp to the nearest pixel. For example, 10dp at density 1.5 gives 15.5, which
        // truncates to 15.
        defaultPadding = (int) (DEFAULT_PADDING * GlanceApplication.getScreenDensity() + 0.5f);

        initMainView();
    }

    protected ActionsPopUp(Context context, String title) {
        this(context, title, Orientation.VERTICAL, false);
    }

    protected ActionsPopUp(Context context) {
        this(context, null, Orientation.VERTICAL, false);
    }

    protected ActionsPopUp(Context context, Orientation orientation) {
        this(context, null, orientation, false);
    }

    private void initMainView() {
        rootView = layoutInflater.inflate(R.layout.action_popup, null);
        itemContainer = (LinearLayout) rootView.findViewById(R.id.popup_content_container);
        // Items are stacked along this axis. addView puts its gap on the same axis.
        itemContainer.setOrientation(orientation == Orientation.VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        arrowDown = (ImageView) rootView.findViewById(R.id.popup_arrow_down);
        arrowUp = (ImageView) rootView.findViewById(R.id.popup_arrow_up);
        contentScroller = (ScrollView) rootView.findViewById(R.id.popup_content_scroller);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Reads rootView, so it must run after inflation.
        setTitle();
        setContentView(rootView);
    }

    private void setTitle() {
        if (title != null) {
            rootView.findViewById(R.id.popup_title_container).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.popup_title)).setText(title);
        }
    }

    public void setOnActionItemClickListener(OnActionsPopUpItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnDismissListener(OnActionsPopUpDismissListener dismissListener) {
        // Registers this popup as the PopupWindow listener so that onDismiss forwards to the given
        // listener. This overload differs from the inherited one only by parameter type.
        setOnDismissListener(this);
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss() {
        if (dismissListener != null) {
            dismissListener.onActionsPopUpDismiss();
        }
    }

    /**
     * <ul>
     * <li>
     * Adds a View to the contained view list
     * </ul>
     *
     * @param view     The View to be added
     * @param actionId The id passed to the {@link OnActionsPopUpItemClickListener} when the view is clicked
     */
    public void addView(final View view, final int actionId) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onActionsPopUpItemClick(ActionsPopUp.this, view, actionId);
                }
                // The listener is notified before dismiss, so it runs while the popup is still
                // showing.
                dismiss();
            }
        });

        // The first item gets no gap. Every later item gets defaultPadding on its leading edge:
        // left when horizontal, top when vertical. addView and addActionItem both advance
        // nextItemPos, so mixed calls share one order.
        final int padding = (nextItemPos > 0 ? defaultPadding : 0);
        view.setPadding(orientation == Orientation.HORIZONTAL ? padding : 0, orientation == Orientation.VERTICAL ? padding : 0, 0, 0);

        itemContainer.addView(view, nextItemPos++);
    }

    /**
     * <ul>
     * <li>
     * Adds an Action {@link com.solmero.snapdragon.glance.ui.fragments.launcher.ActionsPopUp.Item} item to the contained item list.
     * </ul>
     *
     * @param action The {@link com.solmero.snapdragon.glance.ui.fragments.launcher.ActionsPopUp.Item} to be added
     */
    public void addActionItem(final Item action) {
        actionItems.add(action);

        final View convertView = layoutInflater.inflate(R.layout.action_popup_item, null);
        final ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
        final TextView titleView = (TextView) convertView.findViewById(R.id.title);

        // A Drawable icon wins over a resource icon when both are set, because it is applied
        // second. A value of -1 means no resource.
        iconView.setVisibility(View.GONE);
        if (action.icon != -1) {
            iconView.setImageResource(action.icon);
            iconView.setVisibility(View.VISIBLE);
        }

        if (action.iconDrawable != null) {
            iconView.setImageDrawable(action.iconDrawable);
            iconView.setVisibility(View.VISIBLE);
        }

        // Likewise, a string resource wins over plain text when both are set.
        titleView.setVisibility(View.GONE);
        if (action.text != null) {
            titleView.setText(action.text);
            titleView.setVisibility(View.VISIBLE);
        }

        if (action.stringId != -1) {
            titleView.setText(action.stringId);
            titleView.setVisibility(View.VISIBLE);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The listener receives action.actionId, not the item's position in the list.
                    itemClickListener.onActionsPopUpItemClick(ActionsPopUp.this, convertView, action.actionId);
                }
                dismiss();
            }
        });

        itemContainer.addView(convertView, nextItemPos++);
    }

    public View getAnchor() {
        return anchor;
    }

    public void setParent(View parent) {
        this.parent = parent;
    }

    /**
     * <ul>
     * <li>
     * Shows the pop up above or below the given anchor, depending on the available space.
     * </ul>
     *
     * @param anchor    the {@link View} of the item that was clicked
     * @param showArrow will show an arrow in the pop-up
     */
    public void show(View anchor, boolean showArrow) {
        this.anchor = anchor;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Screen coordinates, matching showAtLocation with gravity 0 below.
        anchor.getLocationOnScreen(anchorLocation);
        final Rect anchorRect = new Rect(anchorLocation[0], anchorLocation[1], anchorLocation[0] + anchor.getWidth(), anchorLocation[1] + anchor.getHeight());

        // An earlier show may have capped the scroller, so it is measured uncapped first.
        contentScroller.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        rootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final int rootHeight = rootView.getMeasuredHeight();
        final int rootWidth = rootView.getMeasuredWidth();
        final int arrowPos;
        final int yPos;
        int xPos;
        final boolean onTop;

        // Too wide to start at the anchor's left edge. The popup is centred on the anchor, or else
        // right-aligned with it. Example: screen 1080, anchor left 900 and width 100, popup 400.
        // Centring gives 750, which overflows (750 + 400 > 1080), so xPos becomes 900 - 300 = 600
        // and arrowPos is 950 - 600 = 350.
        if (anchorRect.left + rootWidth > screenWidth) {
            xPos = anchorRect.centerX() - (rootWidth / 2);
            if (xPos + rootWidth > screenWidth) {
                xPos = anchorRect.left - (rootWidth - anchor.getWidth());
            }
            // Arrow position is the anchor's centre measured from the popup's left edge.
            arrowPos = anchorRect.centerX() - xPos;

        } else {
            // Fits to the right: the popup is centred on the anchor, falling back to left-aligning
            // with it if centring would run past the left edge.
            xPos = anchorRect.centerX() - (rootWidth / 2);
            if (xPos < 0) {
                xPos = anchorRect.left;
            }
            arrowPos = anchorRect.centerX() - xPos;
        }

        final int dyTop = anchorRect.top;
        final int dyBottom = screenHeight - anchorRect.bottom;

        // The popup opens on whichever side has more room. Ties go below.
        onTop = dyTop > dyBottom;

        if (onTop) {
            // Too tall for the space above, so the popup is pinned near the top. The scroller is
            // capped at that space minus the anchor height, so the content scrolls.
            if (rootHeight > dyTop) {
                yPos = 15;
                contentScroller.getLayoutParams().height = dyTop - anchor.getHeight();
            } else {
                yPos = anchorRect.top - rootHeight;
            }
        } else {
            // Below: the top sits at the anchor's bottom, and the scroller is capped at the
            // remaining space.
            yPos = anchorRect.bottom;
            if (rootHeight > dyBottom) {
                contentScroller.getLayoutParams().height = dyBottom;
            }
        }

        if (showArrow) {
            showArrow(onTop ? R.id.popup_arrow_down : R.id.popup_arrow_up, arrowPos);
        }
        setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
        // The popup is raised by 15dp only when it opens below, e.g. 30px at density 2.
        final int pad = !onTop ? (int) (15 * GlanceApplication.getScreenDensity() + 0.5f) : 0;
        // parent, when set, is passed to showAtLocation instead of the anchor.
        if (parent != null) {
            showAtLocation(parent, 0, xPos, yPos - pad);
        } else {
            showAtLocation(anchor, 0, xPos, yPos - pad);
        }
    }

    private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
        // The up arrow's width is used for both directions.
        final int arrowPos = requestedX - arrowUp.getMeasuredWidth() / 2;

        // Quarter split. On a 1080px screen: up to 270 animates from the left, 271 to 809 from the
        // centre, and 810 and up from the right.
        if (arrowPos <= screenWidth / 4) {
            setAnimationStyle(onTop ? R.style.ActionsPopUp_Animate_UpFrom_Left : R.style.ActionsPopUp_Animate_DownFrom_Left);
        } else if (arrowPos > screenWidth / 4 && arrowPos < screenWidth * 3 / 4) {
            setAnimationStyle(onTop ? R.style.ActionsPopUp_Animate_UpFrom_Center : R.style.ActionsPopUp_Animate_DownFrom_Center);
        } else {
            setAnimationStyle(onTop ? R.style.ActionsPopUp_Animate_UpFrom_Right : R.style.ActionsPopUp_Animate_DownFrom_Right);
        }
    }

    private void showArrow(int whichArrow, int requestedX) {
        final View showArrow = (whichArrow == R.id.popup_arrow_up) ? arrowUp : arrowDown;
        final View hideArrow = (whichArrow == R.id.popup_arrow_up) ? arrowDown : arrowUp;

        // Both arrows are assumed to be the same width; only the up arrow is measured.
        final int arrowWidth = arrowUp.getMeasuredWidth();

        showArrow.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();

        // Centres the arrow over requestedX.
        param.leftMargin = requestedX - arrowWidth / 2;

        // INVISIBLE, not GONE, keeps the hidden arrow's space in the layout.
        hideArrow.setVisibility(View.INVISIBLE);
    }

    /**
     * <ul>
     * <li>
     * Defines the two possible orientations that the Pop up can have
     * </ul>
     */
    public enum Orientation {
        VERTICAL, HORIZONTAL
    }

    /**
     * <ul>
     * <li>
     * Notified when the pop up is dismissed
     * </ul>
     */
    public interface OnActionsPopUpDismissListener {
        public void onActionsPopUpDismiss();
    }

    /**
     * <ul>
     * <li>
     * Intended to be a listener implemented by the class that adds items to the pop up e.g {@link com.solmero.snapdragon.glance.ui.fragments.launcher.AppGroupCell}
     * </ul>
     */
    public interface OnActionsPopUpItemClickListener {
        public void onActionsPopUpItemClick(ActionsPopUp source, View view, int position);
    }

    /**
     * <p>Helper class to create a <code>{@link com.solmero.snapdragon.glance.ui.fragments.launcher.ActionsPopUp}</code></p> <h1>Delegates</h1>
     * <ul>
     * <li>Contains the optional fields title, orientation and outsideTouchable besides the context
     * <li>{@link com.solmero.snapdragon.glance.ui.fragments.launcher.ActionsPopUp.Builder#createActionsPopUp()} is used to return
     * an initialized instance
     * <p/>
     * </ul>
     */
    public static final class Builder {
        /**
         * Has no default, so it must be set before createActionsPopUp.
         */
        private Context context;
        private String title = null;
        private Orientation orientation = Orientation.VERTICAL;
        private boolean outsideTouchable = false;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setOrientation(Orientation orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setOutsideTouchable(boolean outsideTouchable) {
            this.outsideTouchable = outsideTouchable;
            return this;
        }

        public ActionsPopUp createActionsPopUp() {
            return new ActionsPopUp(context, title, orientation, outsideTouchable);
        }
    }

    /**
     * <ul>
     * <li> Describes an action shown in an {@link com.solmero.snapdragon.glance.ui.fragments.launcher.ActionsPopUp}
     * <li>Its title, icon, Drawable or Image Resource
     * <li> The action id passed to the click listener
     * </ul>
     */
    public static final class Item {
        /**
         * -1 marks "not set" for stringId and icon. addActionItem checks for it.
         */
        private int stringId = -1;
        private int icon = -1;
        private int actionId;
        private String text;
        private Drawable iconDrawable;

        public Item(int icon, int stringId, int actionId) {
            this.icon = icon;
            this.stringId = stringId;
            this.actionId = actionId;
        }

        public Item(int icon, String text, int actionId) {
            this.icon = icon;
            this.text = text;
            this.actionId = actionId;
        }

        public Item(Drawable iconDrawable, int stringId, int actionId) {
            this.iconDrawable = iconDrawable;
            this.stringId = stringId;
            this.actionId = actionId;
        }

        public Item(Drawable iconDrawable, String text, int actionId) {
            this.iconDrawable = iconDrawable;
            this.text = text;
            this.actionId = actionId;
        }

        /**
         * No icon. Only the text is shown.
         */
        public Item(String text, int actionId) {
            this.text = text;
            this.actionId = actionId;
        }
    }
}
