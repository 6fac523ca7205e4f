package com.solmero.snapdragon.glance.ui.fragments.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.solmero.snapdragon.glance.R;

/**
 * The image of a dragged view that follows the finger. It is shown in a window of its own above
 * the app's window, positioned in screen coordinates, and takes no touches.
 */
public class DraggableView extends View {

    private final Bitmap bitmap;
    private final int registrationX;
    private final int registrationY;
    private final WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    /**
     * @param registrationX x of the point of the bitmap that stays under the finger
     * @param registrationY y of the point of the bitmap that stays under the finger
     */
    DraggableView(Context context, Bitmap bitmap, int registrationX, int registrationY) {
        super(context);
        setId(R.id.draggable_view);
        this.bitmap = bitmap;
        this.registrationX = registrationX;
        this.registrationY = registrationY;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    /**
     * Shows the view with its registration point at the given screen position.
     *
     * @param windowToken token of the window the drag happens in
     */
    void show(IBinder windowToken, int touchX, int touchY) {
        layoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                touchX - registrationX, touchY - registrationY,
                WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.token = windowToken;
        windowManager.addView(this, layoutParams);
    }

    /**
     * Moves the view so that its registration point is at the given screen position.
     */
    void move(int touchX, int touchY) {
        layoutParams.x = touchX - registrationX;
        layoutParams.y = touchY - registrationY;
        windowManager.updateViewLayout(this, layoutParams);
    }

    void remove() {
        windowManager.removeView(this);
    }
}
