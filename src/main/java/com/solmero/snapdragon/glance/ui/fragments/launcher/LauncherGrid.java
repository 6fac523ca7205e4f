/*
 * Shows launcher cells in a grid whose items can be reordered or deleted by dragging, and reports
 * each result to a CellDragStateListener. The grid owns a DragController and registers itself as
 * that controller's drag listener. While a drag is active and dragging is enabled, touch, key and
 * unhandled-move events go to the controller; otherwise they take the normal GridView route. A
 * drag starts from a long click or, when long-click mode is off, from a touch down in onTouch. On
 * drag start every current child and the optional delete zone become drop targets. The cell under
 * the last touch-down is remembered so a glow bitmap can be drawn behind it.
 */
package com.solmero.snapdragon.glance.ui.fragments.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

public class LauncherGrid extends GridView implements DragController.DragListener, View.OnLongClickListener, View.OnTouchListener, View.OnClickListener
{

   /**
    * Glow offsets in density-independent pixels; init converts them to real pixels.
    */
   private static final int GLOW_OFFSET_X = 6;

   private static final int GLOW_OFFSET_Y = 6;

   private CellDragStateListener cellDragStateListener;

   /**
    * Reused buffer for the grid's screen position, so no array is allocated on each touch-down.
    */
   private final int[] clickLoc = new int[2];

   private final Rect hitRect = new Rect();

   /**
    * Child under the latest ACTION_DOWN; it keeps its old value when a down lands on no child, and
    * it is where the glow is drawn and invalidated.
    */
   private View clickedCell;

   private int glowOffsetY;

   private int glowOffsetX;

   private CellView cellView;

   private DragController dragController;

   private DeleteZone deleteZone;

   /**
    * True between onDragStart and onDragEnd; together with draggingEnabled it decides whether
    * events go to the drag controller.
    */
   private boolean isDragging;

   /**
    * When true a drag starts from a long click; when false it starts from ACTION_DOWN in onTouch.
    */
   private boolean longClickToDrag = true;

   private boolean draggingEnabled = true;

   public LauncherGrid(Context context)
   {
      super(context);

      init();
   }

   public LauncherGrid(Context context, AttributeSet attributeSet)
   {
      super(context, attributeSet);

      init();
   }

   public LauncherGrid(Context context, AttributeSet attributeSet, int defStyle)
   {
      super(context, attributeSet, defStyle);

      init();
   }

   private void init()
   {
      float scale = getContext().getResources().getDisplayMetrics().density;
      // Converts dp to px with rounding: at density 1.5, 6 * 1.5 + 0.5 = 9.5, which truncates to
      // 9; at density 2.0, 12.5 truncates to 12.
      glowOffsetX = (int) (GLOW_OFFSET_X * scale + 0.5f);
      glowOffsetY = (int) (GLOW_OFFSET_Y * scale + 0.5f);

      dragController = new DragController(getContext());
      dragController.setDragListener(this);

      initIconViews(this);
   }

   /**
    * Walks the view tree depth first, so CellViews nested inside child groups also get this grid
    * as their pressed listener.
    */
   private void initIconViews(View view)
   {
      if (view instanceof ViewGroup)
      {
         ViewGroup vg = (ViewGroup) view;
         for (int i = 0; i < vg.getChildCount(); i++)
         {
            initIconViews(vg.getChildAt(i));
         }
      }
      if (view instanceof CellView)
      {
         ((CellView) view).setPressedListener(this);
      }
   }

   public void enableDragging(boolean enable)
   {
      draggingEnabled = enable;
   }

   @Override
   protected void onDraw(Canvas canvas)
   {
      // super.onDraw is not called, so only the glow is painted here, shifted up and left by the
      // pixel offsets so that it surrounds the clicked cell.
      if (cellView != null && clickedCell != null)
      {
         Bitmap bitmap = cellView.getGlowingBackground();
         if (bitmap != null)
         {
            canvas.drawBitmap(bitmap, clickedCell.getLeft() - glowOffsetX, clickedCell.getTop() - glowOffsetY, null);
         }
      }
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      // With wrap_content height, GridView is given a very large AT_MOST limit so it can size
      // itself to all rows; shifting right by two keeps the size within the bits a MeasureSpec
      // holds beside its mode.
      if (getLayoutParams().height == LayoutParams.WRAP_CONTENT)
      {
         heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
      }

      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }

   @Override
   protected void onLayout(boolean changed, int left, int top, int right, int bottom)
   {

      // Runs on every layout so cells added after construction also get the listener.
      initIconViews(this);
      super.onLayout(changed, left, top, right, bottom);

   }

   /**
    * Repaints the glow areas of both the old and the new glowing cell, but both areas are placed
    * at the current clickedCell position.
    */
   public void setGlowingIcon(CellView cellView)
   {
      CellView oldCellView = this.cellView;
      this.cellView = cellView;
      if (oldCellView != null)
      {
         invalidateCell(oldCellView);
      }
      if (this.cellView != null)
      {
         invalidateCell(this.cellView);
      }
   }

   private void invalidateCell(CellView cellView)
   {
      if (clickedCell != null)
      {
         int glowingPadding = cellView.getGlowingBackgroundPadding();
         // The dirty rect is clickedCell's bounds grown by the padding on every side; for example,
         // bounds 10,10-60,60 with padding 4 become 6,6-64,64.
         invalidate(clickedCell.getLeft() - glowingPadding, clickedCell.getTop() - glowingPadding, clickedCell.getRight() + glowingPadding, clickedCell.getBottom() + glowingPadding);
      }
   }

   public void setDeleteZone(DeleteZone deleteZone)
   {
      this.deleteZone = deleteZone;
   }

   public void setCellDragStateListener(CellDragStateListener cellDragStateListener)
   {
      this.cellDragStateListener = cellDragStateListener;
   }

   public boolean startDrag(View v)
   {
      // The view must implement Draggable, or the cast throws ClassCastException; the method
      // always reports the drag as started.
      final Draggable draggable = (Draggable) v;
      dragController.startDrag(v, draggable, draggable, this, DragController.DRAG_ACTION_MOVE);
      return true;
   }

   @Override
   public boolean dispatchKeyEvent(KeyEvent event)
   {
      // While dragging, the controller sees key events first, and the grid's default handling runs
      // only when the controller declines.
      return dragController != null && isDragging && draggingEnabled ? dragController.dispatchKeyEvent(event) || super.dispatchKeyEvent(event) : super.dispatchKeyEvent(event);
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent ev)
   {
      boolean handled = false;

      // During a drag the controller decides interception; otherwise it still receives every
      // event, but false is returned so the children get the touch.
      if (dragController != null && isDragging && draggingEnabled)
      {
         handled = dragController.onInterceptTouchEvent(ev);
      }
      else if (dragController != null)
      {
         dragController.onInterceptTouchEvent(ev);
      }
      else
      {
         return super.onInterceptTouchEvent(ev);
      }

      return handled;
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent ev)
   {
      // Hit-tests only on ACTION_DOWN, before normal dispatch. Raw screen coordinates minus the
      // grid's screen position give grid-local coordinates that can be compared with child hit
      // rects.
      switch (ev.getActionMasked())
      {
         case MotionEvent.ACTION_DOWN:
         {
            getLocationOnScreen(clickLoc);

            final int x = (int) ev.getRawX() - clickLoc[0];
            final int y = (int) ev.getRawY() - clickLoc[1];

            for (int i = 0; i < getChildCount(); ++i)
            {
               final View child = getChildAt(i);
               child.getHitRect(hitRect);
               if (hitRect.contains(x, y))
               {
                  clickedCell = child;
                  break;
               }
            }
            break;
         }
      }

      return super.dispatchTouchEvent(ev);
   }

   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
      // During a drag, GridView's own touch handling is skipped entirely.
      return dragController != null && isDragging && draggingEnabled ? dragController.onTouchEvent(event) : super.onTouchEvent(event);
   }

   @Override
   public boolean dispatchUnhandledMove(View focused, int direction)
   {
      return dragController != null && isDragging && draggingEnabled ? dragController.dispatchUnhandledMove(focused, direction) : super.dispatchUnhandledMove(focused, direction);
   }

   @Override
   public void onDragStart(Draggable dragSource, Object dragInfo, int dragAction)
   {
      // When dragging is disabled this does nothing, so isDragging stays false. Every current
      // child must implement Dropable.
      if (dragController != null && draggingEnabled)
      {
         isDragging = true;

         int childCount = getChildCount();
         for (int q = 0; q < childCount; q++)
         {
            dragController.addDropTarget((Dropable) getChildAt(q));
         }

         if (deleteZone != null)
         {
            dragController.addDropTarget(deleteZone);
         }

         if (cellDragStateListener != null)
         {
            cellDragStateListener.onDragStart();
         }
      }
   }

   @Override
   public void onDragEnd()
   {
      // Also runs when dragging was disabled mid-drag, so the drop targets and the drag state are
      // still cleared.
      if (dragController != null && (draggingEnabled || isDragging))
      {
         isDragging = false;
         dragController.removeAllDropTargets();

         if (cellDragStateListener != null)
         {
            cellDragStateListener.onDragStop();
         }
      }
   }

   @Override
   public void onDropCompleted(View target, View dest)
   {
      // getPositionForView returns adapter positions, not child indices.
      if (dest instanceof DeleteZone)
      {
         int sourcePos = getPositionForView(target);

         if (cellDragStateListener != null)
         {
            cellDragStateListener.onItemDeleted(sourcePos, target.getId());
         }
      }
      else
      {
         int sourcePos = getPositionForView(target);
         int destPos = getPositionForView(dest);

         if (cellDragStateListener != null)
         {
            cellDragStateListener.onItemsChanged(sourcePos, destPos);
         }
      }
   }

   /**
    * Callbacks through which the host applies reorders, deletions and clicks to its data, using
    * adapter positions.
    */
   public interface CellDragStateListener
   {
      void onItemsChanged(int oldIdx, int newIdx);

      void onItemDeleted(int itemAtDeletePosition, int itemId);

      void onItemClick(View currentView, int currentPosition, int itemId);

      void onDragStart();

      void onDragStop();

   }

   @Override
   public boolean onLongClick(View v)
   {
      // Evaluated left to right, so startDrag runs only if every check passes; canDrag comes first
      // and needs v to be Draggable.
      return ((Draggable) v).canDrag() && draggingEnabled && dragController != null && longClickToDrag && v.isInTouchMode() && startDrag(v);
   }

   @Override
   public boolean onTouch(View v, MotionEvent event)
   {
      boolean handled = false;

      if (draggingEnabled)
      {
         final int action = event.getAction();

         // A touch-down starts a drag only when long-click dragging is off.
         if (!longClickToDrag && dragController != null && action == MotionEvent.ACTION_DOWN)
         {
            handled = startDrag(v);
         }
      }
      return handled;
   }

   @Override
   public void onClick(View v)
   {
      if (cellDragStateListener != null && v != null)
      {
         // Passes the clicked view with its adapter position and view id.
         cellDragStateListener.onItemClick(v, getPositionForView(v), v.getId());
      }

   }

}
