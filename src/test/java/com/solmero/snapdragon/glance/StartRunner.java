package com.solmero.snapdragon.glance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Starts the app under Robolectric as a device does: the application named in the manifest, then
 * the launcher activity, then each activity it starts, with the main looper run in between and a
 * GL surface's creation reported to its renderer.
 * Saves the screen to target/start-screen.png (and a showing dialog to target/start-dialog.png)
 * and prints the texts shown.
 *
 * Not part of the default test run (the class name matches none of surefire's patterns): the
 * README's start command runs it with {@code -Dtest=StartRunner}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    /** How long background work (tasks, threads) is given to settle, in milliseconds. */
    private static final long SETTLE_MILLIS = 3000;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<Activity> started = new ArrayList<Activity>();
        // Each started activity of this package is launched in turn, as the system would.
        for (int i = 0; intent != null && i < 10; i++) {
            if (intent.getComponent() == null
                    || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                System.out.println("start: not launched (outside the app): " + intent);
                break;
            }
            System.out.println("start: " + intent.getComponent().getShortClassName());
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            started.add(activity);
            createGlSurface(activity);
            settle();
            intent = shadowOf(app).getNextStartedActivity();
        }

        Activity shown = null;
        for (Activity activity : started) {
            if (!activity.isFinishing()) {
                shown = activity;
            }
        }
        if (shown == null) {
            System.out.println("start: no activity is left showing");
            return;
        }
        System.out.println("start: showing " + shown.getClass().getSimpleName());
        save(shown.getWindow().getDecorView(), "target/start-screen.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("start: dialog");
            save(dialog.getWindow().getDecorView(), "target/start-dialog.png");
        }
    }

    /**
     * Does the GL thread's part, which Robolectric leaves out: when the activity shows a GL
     * surface that it renders itself, calls its renderer's onSurfaceCreated on a thread of its own
     * with this machine's GL. There is no GPU and no GL driver here, so glGetString answers null.
     */
    private static void createGlSurface(Activity activity) throws InterruptedException {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (!(activity instanceof GLSurfaceView.Renderer) || content.getChildCount() == 0
                || !(content.getChildAt(0) instanceof GLSurfaceView)) {
            return;
        }
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) activity;
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                new Class<?>[] {GL10.class}, (proxy, method, args) -> null);
        Thread glThread = new Thread(() -> renderer.onSurfaceCreated(gl, null), "GLThread");
        glThread.start();
        glThread.join();
        System.out.println("start: GL surface created (this machine's GL names no vendor)");
    }

    /** Runs the main looper while background work finishes. */
    private static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + SETTLE_MILLIS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the view into a PNG file and prints the texts of its visible text views. */
    private static void save(View view, String file) throws Exception {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            int width = view.getResources().getDisplayMetrics().widthPixels;
            int height = view.getResources().getDisplayMetrics().heightPixels;
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("start: saved " + file);
        if (printTexts(view) == 0) {
            System.out.println("start: no texts shown");
        }
    }

    /** @return how many texts were printed */
    private static int printTexts(View view) {
        int printed = 0;
        if (view.getVisibility() != View.VISIBLE) {
            return printed;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("  text: " + text.toString().trim().replace('\n', ' '));
                printed++;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printed += printTexts(group.getChildAt(i));
            }
        }
        return printed;
    }
}
