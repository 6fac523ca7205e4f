package com.solmero.snapdragon.glance.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.ui.legals.LegalsActivity;
import com.solmero.snapdragon.glance.util.Util;

import java.util.Calendar;

public class AboutActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // use the custom title bar and set content view
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // The custom title feature is requested before the content is set, and the title layout is
        // applied only after setContentView, which is the order FEATURE_CUSTOM_TITLE requires.
        setContentView(R.layout.about_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

        final String version = Util.getGlanceVersion(this);
        final TextView versionNumberText = (TextView) findViewById(R.id.about_version_number);
        versionNumberText.setText(String.format(getString(R.string.about_version), version));

        final TextView copyrightText = (TextView) findViewById(R.id.about_copyright);
        // The year comes from the device clock each time the screen is created.
        copyrightText.setText(String.format(
                getString(R.string.about_copyright),
                Calendar.getInstance().get(Calendar.YEAR)
        ));

        findViewById(R.id.about_show_open_source).setOnClickListener(this);
        findViewById(R.id.about_show_eula).setOnClickListener(this);
        findViewById(R.id.about_show_privacy).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any view id other than the three registered here falls through with no action.
        switch (v.getId()) {
            case R.id.about_show_eula:
                showEula();
                break;
            case R.id.about_show_privacy:
                showDataSharing();
                break;
            case R.id.about_show_open_source:
                showOpenSource();
                break;
        }
    }

    private void showEula() {
        Intent intent = new Intent(this, LegalsActivity.class);
        startActivity(intent);
    }

    private void showDataSharing() {
        Intent intent = new Intent(this, LegalsActivity.class);
        // Without this extra, LegalsActivity is opened exactly as for the EULA link.
        intent.putExtra(LegalsActivity.SHOW_DATA_SHARING, true);
        startActivity(intent);
    }

    private void showOpenSource() {
        // Inflating with a null parent means the root layout parameters of about_open_source are
        // not applied.
        final View dialogLayout = getLayoutInflater().inflate(R.layout.about_open_source, null);

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogLayout);
        final Dialog dialog = dialogBuilder.create();

        ((TextView) dialogLayout.findViewById(R.id.content)).setText(Util.rawResourceAsString(
                this,
                R.raw.open_source
        ));

        // The layout's own OK button closes the dialog, since the builder adds no buttons of its
        // own.
        dialogLayout.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
