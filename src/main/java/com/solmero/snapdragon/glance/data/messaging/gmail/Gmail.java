package com.solmero.snapdragon.glance.data.messaging.gmail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import javax.annotation.Nonnull;

/**
 * The Google (Gmail) accounts on the device.
 */
public class Gmail {

  private static final String ACCOUNT_TYPE_GOOGLE = "com.google";

  /**
   * Returns the names of all Google accounts on the device, in the account manager's order; an
   * empty array when there are none.
   */
  @Nonnull
  public static String[] getAllAccountNames(Context context) {
    final Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE_GOOGLE);
    final String[] names = new String[accounts.length];
    for (int i = 0; i < accounts.length; i++) {
      names[i] = accounts[i].name;
    }
    return names;
  }
}
