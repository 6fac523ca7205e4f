/*
 * Shows one of two legal texts: the HTML privacy statement, or the EULA read from a raw resource.
 * In privacy mode only OK is shown. In EULA mode, accept and decline appear until acceptance is
 * stored in SystemPreferences, and OK appears after that. Accepting stores the flag, runs
 * analytics, starts a background bootstrap, opens DataSharingActivity and finishes the host. A
 * footer link opens a privacy-policy dialog.
 */
package com.solmero.snapdragon.glance.ui.legals;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.analytics.Analytics;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.util.Util;

public class LegalsFragment extends Fragment implements View.OnClickListener {
	private final static boolean DEFAULT_SHOW_DATA_SHARING = false;
	private static final String ARG_SHOW_DATA_SHARING = "ARG_SHOW_DATA_SHARING";

	public static LegalsFragment newInstance() {
		return newInstance(DEFAULT_SHOW_DATA_SHARING);
	}

	/**
	 * A new fragment has no arguments yet, so a fresh Bundle is created to carry the mode flag.
	 */
	public static LegalsFragment newInstance(boolean showDataSharing) {

		LegalsFragment fragment = new LegalsFragment();

		Bundle args = fragment.getArguments();
		if (args == null) {
			args = new Bundle();
		}

		args.putBoolean(ARG_SHOW_DATA_SHARING, showDataSharing);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.legals_fragment, null);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		Button buttonOk = (Button) view.findViewById(R.id.button_ok);
		buttonOk.setOnClickListener(this);

		View buttonDecline = view.findViewById(R.id.button_decline);
		buttonDecline.setOnClickListener(this);

		View buttonAccept = view.findViewById(R.id.button_accept);
		buttonAccept.setOnClickListener(this);

		TextView tv = (TextView) view.findViewById(R.id.legal_content);

		// This assumes arguments exist, which holds for fragments made through newInstance.
		boolean dataSharing = getArguments().getBoolean(
				ARG_SHOW_DATA_SHARING, DEFAULT_SHOW_DATA_SHARING);

		// Privacy mode hides the accept/decline group and shows only OK; link taps in the HTML
		// work through LinkMovementMethod.
		if (dataSharing) {
			tv.setText(Html.fromHtml(getString(R.string.privacy_statement)));
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			
			view.findViewById(R.id.button_eula_accept_decline).setVisibility(View.GONE);
			buttonOk.setVisibility(View.VISIBLE);

		}
		else {
			tv.setText(getEULA());
			
			// Once the EULA has been accepted, the accept/decline group is hidden and OK is shown;
			// before that, the reverse.
			final boolean eulaAccepted = SystemPreferences.get()
					.isEulaAccepted();

			view.findViewById(R.id.button_eula_accept_decline)
					.setVisibility(eulaAccepted ? 
							View.GONE : View.VISIBLE);
			
			buttonOk.setVisibility(eulaAccepted ? View.VISIBLE : View.GONE);
			
		}

		TextView eulaPrivacy = (TextView) view
				.findViewById(R.id.eula_privacy_link);
		String text = getString(R.string.eula_privacy_policy_link_txt);
		Spannable link = new SpannableString(text);

		// The clickable part runs from character offset 15 to the end, so the string must be at
		// least 15 characters long or setSpan throws.
		link.setSpan(new LegalClickSpan(), 15, link.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		eulaPrivacy.setMovementMethod(new LinkMovementMethod());
		eulaPrivacy.setText(link, TextView.BufferType.SPANNABLE);

	}

	private final static Logger logger = GlanceLoggerFactory.getLogger();

	/**
	 * If the raw resource cannot be read, the error is logged and an empty string is returned,
	 * leaving the text view blank.
	 */
	private String getEULA() {
		String eula = "";
		try {
			eula = Util.rawResourceAsString(getActivity(), R.raw.eula);
		} catch (Exception e) {
			logger.e("LegalsFragment: Error Reading EULA form raw resources:", e);
		}
		return eula;
	}

	private void onAccept() {
		
		SystemPreferences.get().setEulaAccepted(true);

		// If the fragment is detached, acceptance is still stored, but analytics, bootstrap and
		// navigation are skipped.
		if (getActivity() != null) {
			// The application context is used for analytics, the task and the intent because the
			// activity is finished right after.
			final Context context = getActivity().getApplicationContext();

			Analytics analytics = new Analytics(context);
			analytics.doAnalytics();

			new BootStrapAppTask(context).execute();

			final Intent dsharing = new Intent(context,
					DataSharingActivity.class);

			startActivity(dsharing);
			
			getActivity().finish();
		}
	}

	/**
	 * Decline stores nothing, so the EULA stays unaccepted and the accept/decline buttons show
	 * again next time.
	 */
	private void onDecline() {
		getActivity().finish();
	}

	private void onOk() {
		getActivity().finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_ok:
			onOk();
			break;

		case R.id.button_decline:
			onDecline();
			break;

		case R.id.button_accept:
			onAccept();
			break;

		default:
			break;
		}
	}

	/**
	 * Runs Util.bootStrapConsia off the main thread, then broadcasts the internal reboot action; a
	 * null context only logs an error.
	 */
	private final class BootStrapAppTask extends AsyncTask<Void, Void, Void> {
		private Context context;

		private BootStrapAppTask(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Naming the worker thread makes its work identifiable in thread dumps and logs.
			Thread.currentThread().setName("LegalsFragment.BootStrapAppTask");
			if (context != null) {
				Util.bootStrapConsia(context);
				Intent rebootConsia = new Intent(
						"com.solmero.consia.intent.action.INTERNAL_REBOOT");
				context.sendBroadcast(rebootConsia);

			} else {
				logger.e("LegalsFragment.BootStrapAppTask(): null context or getActivity. Cannot bootstrap app.");
			}
			return null;
		}
	}

	/**
	 * The link span opens a simple OK-only dialog with the privacy-policy text and draws itself
	 * underlined in dark holo blue.
	 */
	private class LegalClickSpan extends ClickableSpan {

		@Override
		public void onClick(View widget) {

			AlertDialog dlg = new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.eula_privacy_policy_dlg_title))
					.setMessage(
							getString(R.string.eula_privacy_policy_dlg_txt))
					.setPositiveButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();

			dlg.show();
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);

			ds.setColor(getResources().getColor(android.R.color.holo_blue_dark));
			ds.setUnderlineText(true);
		}
	}
}
