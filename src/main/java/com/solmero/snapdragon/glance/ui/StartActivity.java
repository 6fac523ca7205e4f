/*
 * Launch screen that checks whether the device's GPU counts as a valid chipset, then routes to the
 * legal terms, the main app, or an explanatory dialog. The verdict is kept under the VALID_CHIPSET
 * key in the key-value store. While the value reads as not_set, the activity shows a bare
 * GLSurfaceView, reads the GL vendor and renderer in onSurfaceCreated on the GL thread, and posts
 * to SurfaceCreatedHandler on the main thread. That handler swaps in the normal layout and runs
 * ValidChipsetCheck, which validates and stores the result in the background and acts on it in
 * onPostExecute. chipsetCheckInProgress stops onResume from starting a second check, and onPause
 * cancels the task and dismisses the dialog.
 */
package com.solmero.snapdragon.glance.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.solmero.consia.app.common.chipset.validator.impl.QComChipsetValidator;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.GlanceApplication;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.ui.legals.LegalsFragment;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class StartActivity extends FragmentActivity implements GLSurfaceView.Renderer {

    private static final Logger logger = GlanceLoggerFactory.getLogger();

    private View spinnerContainer;
    private Dialog invalidChipsetDialog;
    private ValidChipsetCheck validChipsetCheck;
    private GLSurfaceView glSurfaceView;
    private Handler surfaceCreatedHandler;
    /**
     * Set when the GL surface is put up and cleared when the task finishes or is cancelled.
     * onCreate sets it before onResume runs, so the first resume does not start a duplicate check.
     */
    private boolean chipsetCheckInProgress;
    /**
     * Written on the GL thread in onSurfaceCreated and read by ValidChipsetCheck. The handler
     * message is sent only after both strings are set.
     */
    private String glVendor;
    private String glRenderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.d("StartActivity.onCreate()");
        super.onCreate(savedInstanceState);
        String validChipsetString = getValidChipsetValue();

        // There are three outcomes. not_set starts the GL-based check. "true" in any case goes to
        // the legals or the app. Any other value shows the content layout, and onResume then shows
        // the invalid-chipset dialog if the value is "false".
        if ("not_set".equals(validChipsetString)) {
            initChipsetCheck();
        } else if (Boolean.toString(true).equalsIgnoreCase(validChipsetString)) {

            if (!SystemPreferences.get().isEulaAccepted()) {
                initContentView();

                // Display the legals fragment.
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.addToBackStack("LEGALS");
                // R.id.container comes from the start_activity layout, so initContentView must run
                // before this transaction.
                ft.replace(R.id.container, LegalsFragment.newInstance());
                ft.commit();
            } else {
                // We've already accepted legals.  Start the app.
                GlanceApplication.startGlance();
                finish();
            }
        }
        else {
            // We've already done the valid chipset check on a non qualcomm device, go ahead and
            // display the content view to tell them all about their device
            initContentView();
        }
    }

    /**
     * Shows a GL surface so the GL vendor and renderer can be read for the chipset check.
     */
    private void initChipsetCheck() {
        chipsetCheckInProgress = true;
        // The handler is created here on the main thread, so its message is handled there even
        // though onSurfaceCreated runs on the GL thread.
        surfaceCreatedHandler = new SurfaceCreatedHandler(new WeakReference<StartActivity>(this));
        glSurfaceView = new GLSurfaceView(this);
        glSurfaceView.setRenderer(this);
        // Once this surface is attached, the renderer's onSurfaceCreated is called. The real
        // layout replaces the surface later, in SurfaceCreatedHandler.
        setContentView(glSurfaceView);
    }

    private void initContentView() {
        getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_snapdragon));
        setContentView(R.layout.start_activity);
        // Stays null until this method runs, which is why the spinner helpers test it.
        spinnerContainer = findViewById(R.id.spinner);
    }

    private void showProgressSpinner() {
        if (spinnerContainer != null) {
            spinnerContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressSpinner() {
        if (spinnerContainer != null) {
            spinnerContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (validChipsetCheck != null) {
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute. That clears
            // chipsetCheckInProgress so the next onResume starts the check again. The dismissed
            // dialog is rebuilt by onResume while the stored value is false.
            validChipsetCheck.cancel(true);
        }
        if (invalidChipsetDialog != null) {
            invalidChipsetDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        String validChipsetString = getValidChipsetValue();

        if ("not_set".equals(validChipsetString)) {
            if (!chipsetCheckInProgress) {
                initChipsetCheck();
            }
            // else: we'll do nothing.  Wait for surface creation callback to handle this.
        } else if (Boolean.toString(false).equalsIgnoreCase(validChipsetString)) {
            // Runs on every resume once the stored verdict is false, including straight after
            // onCreate has set the content view.
            showInvalidChipsetDialog();
        }
    }

    private String getValidChipsetValue() {
        // Returned if the read throws. A successful read returns whatever the store holds for the
        // key, and the database handle is released either way.
        String validChipsetString = "not_set";
        ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();

        try {
            validChipsetString = db.getKeyValueDao().getValue("VALID_CHIPSET");
        } catch (PersistenceException e) {
            logger.e("StartActivity.isValidChipset: error reading %s KeyValue",
                    "VALID_CHIPSET", e);
        } finally {
            db.release();
        }
        return validChipsetString;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL rendering thread. GL strings can only be queried while a context is
        // current, which is why the check waits for this callback.
        glVendor = gl.glGetString(GL10.GL_VENDOR);
        glRenderer = gl.glGetString(GL10.GL_RENDERER);

        // Hand off to the handler to start the chipset check off the GL thread.
        surfaceCreatedHandler.sendEmptyMessage(0);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {}

    @Override
    public void onDrawFrame(GL10 gl) {}

    private void showInvalidChipsetDialog() {
        // The device-list URL is inserted into the formatted message, which is then rendered as
        // HTML.
        String msg = getString(R.string.non_qualcomm_chipset_dlg_txt,
                getText(R.string.qualcomm_device_list_url).toString());
        invalidChipsetDialog = new AlertDialog.Builder(this,
                R.style.Theme_GlanceDialog).setTitle(R.string.app_name).setMessage(Html
                .fromHtml(msg)).setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserPreferences.get().setShowWhenPowerPressed(false);
                        finish();
                    }
                }).setCancelable(false).create();
        invalidChipsetDialog.show();
        // Looked up after show(), when the dialog's views exist, so links in the message become
        // tappable.
        TextView tv = (TextView) invalidChipsetDialog.findViewById(android.R.id.message);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private class ValidChipsetCheck extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            showProgressSpinner();
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // Names the worker thread so it can be told apart in logs and thread dumps.
            Thread.currentThread().setName("StartActivity.ValidChipsetCheck");
            boolean valid = false;
            ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();

            try {
                // A storage failure is only logged. The computed verdict is still returned and
                // acted on in onPostExecute.
                valid = QComChipsetValidator.validate(glVendor, glRenderer);
                db.getKeyValueDao().setValue("VALID_CHIPSET",
                            String.valueOf(valid));
            } catch (PersistenceException e) {
                logger.e("ValidChipsetCheck.doInBackground: error setting %s",
                        "VALID_CHIPSET", e);
            } finally {
                db.release();
            }
            return valid;
        }

        @Override
        protected void onPostExecute(Boolean valid) {
            hideProgressSpinner();

            if (isCancelled()) {
                // do nothing
            } else if (valid == false) {
                showInvalidChipsetDialog();
            } else {
                if (!SystemPreferences.get().isEulaAccepted()) {
                    // Display the legals fragment.
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.addToBackStack("LEGALS");
                    ft.replace(R.id.container, LegalsFragment.newInstance());
                    ft.commit();
                } else {
                    // We've already accepted legals.  Start the app.
                    GlanceApplication.startGlance();
                    finish();
                }
            }
            chipsetCheckInProgress = false;
        }

        @Override
        protected void onCancelled(Boolean result) {
            // Clearing the flag lets onResume restart the check after onPause has cancelled it.
            chipsetCheckInProgress = false;
        }
    }

    /**
     * Bridges the GL thread to the main thread. Its one message means the vendor and renderer
     * strings are ready.
     */
    private static class SurfaceCreatedHandler extends Handler {
        private final StartActivity startActivity;

        private SurfaceCreatedHandler(WeakReference<StartActivity> wr) {
            startActivity = wr.get();
        }

        @Override
        public void handleMessage(Message msg) {
            // The normal layout goes in first so the task has the spinner and the legals container
            // to work with.
            startActivity.initContentView();
            startActivity.validChipsetCheck = startActivity.new ValidChipsetCheck();
            startActivity.validChipsetCheck.execute();
        }
    }
}
