package com.solmero.snapdragon.glance.ui.fragments.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Drags the image of a view under the finger and drops it on a {@link Dropable}. The owner feeds
 * it its touch and key events; all positions are screen coordinates (raw x and y).
 */
public class DragController {

    /**
     * The dragged view is moved: it is hidden from its place while the drag lasts.
     */
    public static final int DRAG_ACTION_MOVE = 0;

    private final Context context;
    private final int[] coordinates = new int[2];
    private final int[] dropCoordinates = new int[2];
    private final Rect rect = new Rect();

    /**
     * Searched last to first, so a target added later wins where two overlap.
     */
    private final List<Dropable> dropTargets = Lists.newArrayList();

    private DragListener dragListener;
    private boolean dragging;
    private float lastMotionX;
    private float lastMotionY;
    private int touchOffsetX;
    private int touchOffsetY;
    private View originator;
    private Draggable dragSource;
    private Object dragInfo;
    private DraggableView dragView;
    private Dropable lastDropTarget;

    public DragController(Context context) {
        this.context = context;
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    /**
     * Starts dragging v from the last position the finger was seen at.
     *
     * @param v          the view to drag; its image follows the finger
     * @param source     where the drag comes from
     * @param dragInfo   passed back to the drop targets
     * @param dragLayer  a view of the window the drag happens in
     * @param dragAction {@link #DRAG_ACTION_MOVE}
     */
    public void startDrag(View v, Draggable source, Object dragInfo, View dragLayer, int dragAction) {
        v.getLocationOnScreen(coordinates);
        // Where the finger holds the view, e.g. a touch at (330, 900) on a view at (300, 850)
        // holds it at (30, 50).
        touchOffsetX = (int) lastMotionX - coordinates[0];
        touchOffsetY = (int) lastMotionY - coordinates[1];

        final Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));

        originator = v;
        dragSource = source;
        this.dragInfo = dragInfo;
        lastDropTarget = null;

        // The listener registers the drop targets here.
        if (dragListener != null) {
            dragListener.onDragStart(source, dragInfo, dragAction);
        }
        dragging = true;

        dragView = new DraggableView(context, bitmap, touchOffsetX, touchOffsetY);
        dragView.show(dragLayer.getWindowToken(), (int) lastMotionX, (int) lastMotionY);

        if (dragAction == DRAG_ACTION_MOVE) {
            v.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Keys are swallowed while a drag is under way.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return dragging;
    }

    /**
     * Sees every event the owner intercepts: it keeps the finger's position for the next
     * {@link #startDrag}, and ends a drag on release.
     *
     * @return true while dragging, so the owner takes over the touch stream
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                lastMotionX = ev.getRawX();
                lastMotionY = ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragTo((int) ev.getRawX(), (int) ev.getRawY());
                    drop();
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        return dragging;
    }

    /**
     * Moves the dragged image and tells the targets under it; a release drops it.
     *
     * @return true while dragging
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return false;
        }

        final int x = (int) ev.getRawX();
        final int y = (int) ev.getRawY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastMotionX = x;
                lastMotionY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                dragTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                dragTo(x, y);
                drop();
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        return true;
    }

    /**
     * Focus moves are not handled during a drag.
     */
    public boolean dispatchUnhandledMove(View focused, int direction) {
        return false;
    }

    public void addDropTarget(Dropable target) {
        dropTargets.add(target);
    }

    public void removeAllDropTargets() {
        dropTargets.clear();
    }

    private void dragTo(int x, int y) {
        dragView.move(x, y);
        final Dropable target = findDropTarget(x, y);
        if (target != lastDropTarget) {
            if (lastDropTarget != null) {
                lastDropTarget.onDragStop(dragSource, dropCoordinates[0], dropCoordinates[1],
                        touchOffsetX, touchOffsetY, dragView, dragInfo);
            }
            if (target != null) {
                target.onDragStart(dragSource, dropCoordinates[0], dropCoordinates[1],
                        touchOffsetX, touchOffsetY, dragView, dragInfo);
            }
        } else if (target != null) {
            target.onDragOver(dragSource, dropCoordinates[0], dropCoordinates[1],
                    touchOffsetX, touchOffsetY, dragView, dragInfo);
        }
        lastDropTarget = target;
    }

    /**
     * Drops on the target under the finger, if there is one and it accepts the drop.
     */
    private void drop() {
        final Dropable target = lastDropTarget;
        if (target == null) {
            return;
        }
        target.onDragStop(dragSource, dropCoordinates[0], dropCoordinates[1],
                touchOffsetX, touchOffsetY, dragView, dragInfo);
        if (target.acceptDrop(dragSource, dropCoordinates[0], dropCoordinates[1],
                touchOffsetX, touchOffsetY, dragView, dragInfo)) {
            target.onDrop(dragSource, dropCoordinates[0], dropCoordinates[1],
                    touchOffsetX, touchOffsetY, dragView, dragInfo);
            if (dragListener != null) {
                dragListener.onDropCompleted(originator, (View) target);
            }
        }
    }

    private void endDrag() {
        if (!dragging) {
            return;
        }
        dragging = false;
        originator.setVisibility(View.VISIBLE);
        dragView.remove();
        dragView = null;
        if (dragListener != null) {
            dragListener.onDragEnd();
        }
        originator = null;
        dragSource = null;
        dragInfo = null;
        lastDropTarget = null;
    }

    /**
     * Finds the visible target under the given screen position and keeps the position inside it
     * in dropCoordinates.
     */
    private Dropable findDropTarget(int x, int y) {
        for (int i = dropTargets.size() - 1; i >= 0; i--) {
            final Dropable target = dropTargets.get(i);
            final View view = (View) target;
            if (view.getVisibility() != View.VISIBLE) {
                continue;
            }
            view.getLocationOnScreen(coordinates);
            rect.set(coordinates[0], coordinates[1],
                    coordinates[0] + view.getWidth(), coordinates[1] + view.getHeight());
            if (rect.contains(x, y)) {
                dropCoordinates[0] = x - coordinates[0];
                dropCoordinates[1] = y - coordinates[1];
                return target;
            }
        }
        return null;
    }

    /**
     * Told when a drag starts and ends, and of a drop a target accepted.
     */
    public interface DragListener {

        void onDragStart(Draggable source, Object dragInfo, int dragAction);

        void onDragEnd();

        /**
         * @param target the view that was dragged
         * @param dest   the {@link Dropable} it was dropped on
         */
        void onDropCompleted(View target, View dest);
    }
}
