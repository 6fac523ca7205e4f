/*
 * Shows a non-cancelable data-sharing opt-in dialog as soon as the activity is created. The user's
 * answer is stored in the share-data flag of UserPreferences. Either answer then opens
 * TutorialActivity with the start-main-activity extra and finishes this activity. Every link in
 * the dialog text is rewritten to open LegalsActivity in data-sharing mode instead of following
 * its URL.
 */
package com.solmero.snapdragon.glance.ui.legals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.ui.TutorialActivity;

public class DataSharingActivity extends Activity {
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature must be requested before setContentView, and the custom title layout
		// can only be set after it, so these three calls must stay in this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.data_sharing_activity);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar);

		displayOptInDialog();
	}
	
	
	/**
	 * Set when the dialog is shown; both button handlers dismiss it through this field before
	 * moving on to the tutorial.
	 */
	private DialogInterface dialog;
	
	private void displayOptInDialog() {
		// The URL string is passed as a format argument into the dialog text, and the result is
		// parsed as HTML in setTextViewHTML, so its links become spans.
		final String content = getString(R.string.data_sharing_dlg_txt,
				getText(R.string.data_sharing_dlg_url).toString());

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.data_sharing_dialog, null);

		TextView tv = (TextView) view.findViewById(R.id.optin_content);
		setTextViewHTML(tv, content);
		// Without LinkMovementMethod, taps on the clickable spans would not reach their onClick.
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Because the dialog is not cancelable, back cannot close it, and only the OK and
		// no-thanks buttons leave this screen.
		builder.setView(view).setCancelable(false).setTitle(R.string.data_sharing_opt_in_dlg_title).
				setPositiveButton(
						getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								optInDataSharing();
								
							}
						}).setNegativeButton(
						getString(R.string.button_no_thanks),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								optOutDataSharing();
							}
						});
		// the dialog shown is the one kept, so dismiss closes it
		this.dialog = builder.show();
	}
	
	/**
	 * Places a ClickableSpan over the same range with the same flags as the URLSpan, then removes
	 * the URLSpan, so a tap opens the in-app privacy screen instead of the link target.
	 */
	private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(View view) {
				Intent intent = new Intent(DataSharingActivity.this,
						LegalsActivity.class);
				intent.putExtra(LegalsActivity.SHOW_DATA_SHARING, true);
				startActivity(intent);
			}
		};
		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.removeSpan(span);
	}
	
	/**
	 * Html.fromHtml turns anchor tags into URLSpans; copying the text into a
	 * SpannableStringBuilder makes it mutable so those spans can be swapped.
	 */
	private void setTextViewHTML(TextView text, String html) {
		CharSequence sequence = Html.fromHtml(html);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(),
				URLSpan.class);
		// Every anchor gets the same replacement, so every link opens LegalsActivity whatever its
		// href.
		for (URLSpan span : urls) {
			makeLinkClickable(strBuilder, span);
		}
		text.setText(strBuilder);
	}


	
	/**
	 * Stores the opt-in, then closes the dialog and hands over to the tutorial.
	 */
	public void optInDataSharing() {
		UserPreferences.get().setShareDataEnabled(true);
		dialog.dismiss();
		startTutorial();
	}
	

	public void optOutDataSharing() {
		UserPreferences.get().setShareDataEnabled(false);
		dialog.dismiss();
		startTutorial();
	}
	
	/**
	 * Calling finish after starting the tutorial keeps this screen off the back stack, so the
	 * opt-in dialog is not shown again from the tutorial.
	 */
	private void startTutorial() {
		final Intent tutorial = new Intent(this, TutorialActivity.class);

		tutorial.putExtra(TutorialActivity.START_MAIN_ACTIVITY, true);
		startActivity(tutorial);
		finish();
	}
}
