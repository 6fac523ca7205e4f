/*
 * Adds one "com.google" account and one of another type to Robolectric's AccountManager and checks
 * that Gmail.getAllAccountNames returns only the Google account's name.
 */
package com.solmero.snapdragon.glance.data.messaging.gmail;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GmailTest {

  @Test
  public void listsOnlyGoogleAccounts() {
    final Application app = RuntimeEnvironment.getApplication();
    shadowOf(AccountManager.get(app)).addAccount(new Account("me@gmail.com", "com.google"));
    // This account must be filtered out; the array comparison also fails on extra entries, so
    // returning it would break the test.
    shadowOf(AccountManager.get(app)).addAccount(new Account("me@work.com", "com.example.mail"));

    assertArrayEquals(new String[] {"me@gmail.com"}, Gmail.getAllAccountNames(app));
  }
}
