/*
 * Lets the user choose which Gmail accounts are counted. The dialog lists every name from
 * Gmail.getAllAccountNames, checked unless the name is in UserPreferences' uncounted set. Toggles
 * edit the set held in unchecked, and OK stores it with setUncountGmailAccounts.
 */
package com.solmero.snapdragon.glance.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.data.messaging.gmail.Gmail;
import com.solmero.snapdragon.glance.preferences.UserPreferences;

import java.util.Set;

public class GmailPreference extends MultiSelectListPreference{

    String[] listContent;
    Context context;
    UserPreferences userPref;
    Set<String> unchecked;
	public GmailPreference(Context context) {
		this(context, null);
	}

	public GmailPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		userPref=UserPreferences.get();
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		listContent =Gmail.getAllAccountNames(context);
		boolean[] checked=getChecked(listContent);
		unchecked=userPref.getUncountGmailAccounts();
		builder.setTitle(R.string.pref_gmail_account_list_dlg_title);
        builder.setMultiChoiceItems(listContent,checked,new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				// Checking an account removes it from the uncounted set and unchecking adds it;
				// which indexes listContent because that array was passed to setMultiChoiceItems.
				if(isChecked){
					unchecked.remove(listContent[which]);
				}else{
					unchecked.add(listContent[which]);
				}
			}
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				userPref.setUncountGmailAccounts(unchecked);
				dialog.dismiss();
			}
        });
        // Cancel never calls setUncountGmailAccounts.
        builder.setNegativeButton(android.R.string.cancel,null);
	}

	/**
	 * One flag per account, true unless the name is uncounted: accounts {"a","b"} with uncounted
	 * {"b"} give {true, false}.
	 */
	private boolean[] getChecked(String[] accounts){
		boolean[] result=new boolean[accounts.length];

		Set<String> unchecked=userPref.getUncountGmailAccounts();
		int length=accounts.length;
		for(int i=0;i<length;i++){
			result[i]=!unchecked.contains(accounts[i]);
		}
		return result;
	}

}
