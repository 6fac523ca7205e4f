/*
 * Hosts LegalsFragment in a FrameLayout built in code, under the app's custom title bar. The
 * boolean SHOW_DATA_SHARING extra chooses between the privacy statement and the EULA view.
 */
package com.solmero.snapdragon.glance.ui.legals;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.solmero.snapdragon.glance.R;

public class LegalsActivity extends FragmentActivity {

	/**
	 * Intent extra key; DataSharingActivity sets it to true when a link in its dialog is tapped.
	 */
	public static final String SHOW_DATA_SHARING = "SHOW_DATA_SHARING";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		FrameLayout container = new FrameLayout(this);
		// The container needs this id so the fragment transaction below can target it.
		container.setId(R.id.container);
		container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		setContentView(container);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar);
		
		// If the extra is absent, the value is false and the fragment shows the EULA.
		final boolean showDataSharing = getIntent().getBooleanExtra(
				SHOW_DATA_SHARING, false);

		getFragmentManager().beginTransaction().addToBackStack("LEGALS")
				.replace(R.id.container, LegalsFragment.newInstance(showDataSharing))
				.commit();
	}
}
