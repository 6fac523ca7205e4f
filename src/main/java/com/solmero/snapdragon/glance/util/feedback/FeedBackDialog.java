package com.solmero.snapdragon.glance.util.feedback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.util.Util;

import java.io.File;

/**
 * The "send feedback" dialog: OK composes an e-mail to the feedback address, with the technical
 * data zip attached when the checkbox is ticked.
 */
public class FeedBackDialog {

  public static AlertDialog create(final Context context) {
    final View view = LayoutInflater.from(context).inflate(R.layout.dlg_checkbox, null);
    final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
    checkBox.setText(R.string.about_feedback_include_tech);
    return new AlertDialog.Builder(context)
        .setView(view)
        .setTitle(R.string.pref_title_send_feedback)
        .setMessage(R.string.about_feedback_dlg_txt)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (checkBox.isChecked()) {
              new SendWithAttachmentTask(context).execute();
            } else {
              send(context, null);
            }
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .create();
  }

  /**
   * Sends the e-mail, with the attachment when there is one.
   */
  private static void send(Context context, File attachment) {
    final String to = context.getString(R.string.about_feedback_email_addr);
    final String subject = context.getString(R.string.about_feedback_email_subject);
    if (attachment != null) {
      Util.sendEmailWithAttachments(context, to, subject, null, attachment);
    } else {
      Util.sendEmail(context, to, subject, null);
    }
  }

  /**
   * Builds the attachment off the main thread (it runs logcat), then sends. If the zip can't be
   * made the e-mail goes without it.
   */
  private static final class SendWithAttachmentTask extends AsyncTask<Void, Void, File> {

    private final Context context;

    SendWithAttachmentTask(Context context) {
      this.context = context;
    }

    @Override
    protected File doInBackground(Void... params) {
      return Util.generateEmailAttachment(context);
    }

    @Override
    protected void onPostExecute(File attachment) {
      send(context, attachment);
    }
  }
}
