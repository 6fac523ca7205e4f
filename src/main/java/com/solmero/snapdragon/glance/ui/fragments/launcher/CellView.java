package com.solmero.snapdragon.glance.ui.fragments.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.solmero.snapdragon.glance.R;

/**
 * The root view of a launcher cell. Its {@link LauncherGrid} handles its clicks, long clicks and
 * touches, and draws a glow behind it while it is pressed. During a drag it is a drop target for
 * reordering.
 */
public class CellView extends FrameLayout implements Draggable, Dropable {

    /**
     * How far the glow reaches beyond the cell, in dp; LauncherGrid draws it that far up and left.
     */
    private static final int GLOW_PADDING = 6;

    private static final float OUTLINE_WIDTH = 1.5f;

    private static final float DROP_TARGET_ALPHA = 0.5f;

    private final int glowPadding;
    private final float outlineWidth;
    private boolean canDrag;
    private LauncherGrid grid;
    private Bitmap glowingBackground;

    public CellView(Context context) {
        this(context, null);
    }

    public CellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final float density = context.getResources().getDisplayMetrics().density;
        glowPadding = (int) (GLOW_PADDING * density + 0.5f);
        outlineWidth = OUTLINE_WIDTH * density;
    }

    public void setCanDrag(boolean canDrag) {
        this.canDrag = canDrag;
    }

    @Override
    public boolean canDrag() {
        return canDrag;
    }

    /**
     * Makes the grid the listener of this cell's clicks, long clicks and touches, and the one
     * told when it is pressed.
     */
    public void setPressedListener(LauncherGrid grid) {
        this.grid = grid;
        setOnClickListener(grid);
        setOnLongClickListener(grid);
        setOnTouchListener(grid);
    }

    @Override
    public void setPressed(boolean pressed) {
        final boolean changed = pressed != isPressed();
        super.setPressed(pressed);
        if (changed && grid != null) {
            glowingBackground = pressed ? createGlowingBackground() : null;
            grid.setGlowingIcon(pressed ? this : null);
        }
    }

    /**
     * @return the glow to draw behind the pressed cell, {@link #getGlowingBackgroundPadding()}
     * larger than the cell on every side, or null when the cell is not pressed
     */
    public Bitmap getGlowingBackground() {
        return glowingBackground;
    }

    public int getGlowingBackgroundPadding() {
        return glowPadding;
    }

    /**
     * A blurred halo in the glow colour around the cell's icon and label, with a thin outline in
     * the outline colour.
     */
    private Bitmap createGlowingBackground() {
        if (getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        final Bitmap cell = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(cell));

        final Bitmap glow = Bitmap.createBitmap(getWidth() + 2 * glowPadding,
                getHeight() + 2 * glowPadding, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(glow);
        drawHalo(canvas, cell, glowPadding, getResources().getColor(R.color.launcher_icon_glow_color));
        drawHalo(canvas, cell, outlineWidth, getResources().getColor(R.color.launcher_icon_outline_color));
        cell.recycle();
        return glow;
    }

    private void drawHalo(Canvas canvas, Bitmap cell, float radius, int color) {
        final Paint blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blurPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.OUTER));
        // extractAlpha returns a larger bitmap and where its top left lies relative to cell.
        final int[] offset = new int[2];
        final Bitmap halo = cell.extractAlpha(blurPaint, offset);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawBitmap(halo, glowPadding + offset[0], glowPadding + offset[1], paint);
        halo.recycle();
    }

    @Override
    public void onDrop(Draggable draggable, int mouseX, int mouseY, int offsetX, int offsetY,
                       DraggableView draggedView, Object dragInfo) {
        // The grid's listener moves the cells once the drop completes.
    }

    @Override
    public void onDragStart(Draggable draggable, int mouseX, int mouseY, int offsetX, int offsetY,
                            DraggableView draggedView, Object dragInfo) {
        if (canDrag) {
            setAlpha(DROP_TARGET_ALPHA);
        }
    }

    @Override
    public void onDragStop(Draggable draggable, int mouseX, int mouseY, int offsetX, int offsetY,
                           DraggableView draggedView, Object dragInfo) {
        setAlpha(1f);
    }

    @Override
    public void onDragOver(Draggable draggable, int mouseX, int mouseY, int offsetX, int offsetY,
                           DraggableView draggedView, Object dragInfo) {
    }

    /**
     * Only a cell that can be dragged itself takes a drop, so nothing is dropped on the "add"
     * item.
     */
    @Override
    public boolean acceptDrop(Draggable draggable, int mouseX, int mouseY, int offsetX, int offsetY,
                              DraggableView draggedView, Object dragInfo) {
        return canDrag;
    }
}
