/*
 * Checks how Predictions turns prediction results saved as JSON in SystemPreferences into the
 * lists shown. Banned apps, banned contacts and, with raw numbers disallowed, contacts that
 * ContactsDbQuery can't find are dropped, and free app slots are filled from recent tasks, most
 * recent first. A second pass allows raw numbers and checks that a result without a method becomes
 * an SMS contact that remove takes out of the list.
 */
package com.solmero.snapdragon.glance.data.predict;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.ContactsContract;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.solmero.consia.client.queryapi.AppResult;
import com.solmero.consia.client.queryapi.ContactResult;
import com.solmero.snapdragon.glance.data.contacts.ContactMethod;
import com.solmero.snapdragon.glance.data.contacts.ContactsDbQuery;
import com.solmero.snapdragon.glance.data.contacts.ContactsDbQueryTest;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.util.PackageToolBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PredictionsTest {

  /**
   * Builds a recent task whose base intent's component carries the given package.
   */
  private static ActivityManager.RecentTaskInfo task(String packageName) {
    ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
    task.baseIntent = new Intent().setComponent(new ComponentName(packageName, "Main"));
    return task;
  }

  @Test
  public void dropsBannedAndUnknownPredictionsAndBackFillsWithRecentTasksInOrder()
      throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    SystemPreferences.init(app);
    UserPreferences.init(app);
    // PackageToolBox keeps its first instance; give it this test's application.
    Field instance = PackageToolBox.class.getDeclaredField("instance");
    instance.setAccessible(true);
    // getDeclaredField throws if the field is renamed, failing the test at this point.
    instance.set(null, null);
    PackageToolBox.init(app);
    Robolectric.setupContentProvider(ContactsDbQueryTest.ContactsStandIn.class,
        ContactsContract.AUTHORITY);
    Gson gson = new Gson();
    // Apps in descending score 0.6, 0.3, 0.1, the middle one banned below, saved as a JSON string
    // of the stored list type.
    SystemPreferences.get().setValue(SystemPreferences.PREDICTED_APPS, gson.toJson(Arrays.asList(
        new AppResult("com.example.mail", true, 0.6), new AppResult("com.example.banned", true, 0.3),
        new AppResult("com.example.news", true, 0.1)), SystemPreferences.PREDICT_APP_LIST_TYPE));
    SystemPreferences.get().setValue(SystemPreferences.PREDICTED_CONTACTS, gson.toJson(
        Arrays.asList(new ContactResult("441234567890", "CALL", 0.5),
            new ContactResult("442222222222", "CALL", 0.3),
            new ContactResult("449999999999", "SMS", 0.2)),
        SystemPreferences.PREDICT_CONTACT_LIST_TYPE));
    UserPreferences.get().saveBannedApps(ImmutableSet.of("com.example.banned"));
    // Banned in plus form while the result is not, so dropping it depends on the two forms being
    // matched.
    UserPreferences.get().saveBannedContacts(ImmutableSet.of("+442222222222"));
    UserPreferences.get().setValue(UserPreferences.PREDICT_SHOW_CONTACTS, true);
    // With raw numbers disallowed, 449999999999, not found in contacts, is expected to be dropped.
    UserPreferences.get().setValue("ALLOW_RAW_NUMBERS", false);
    // Most recent first.
    shadowOf(app.getSystemService(ActivityManager.class)).setRecentTasks(Arrays.asList(
        task("com.example.clock"), task("com.example.camera"), task("com.example.calc")));

    Predictions predictions = Predictions.create(app, ContactsDbQuery.createContactsDbQuery(app),
        PackageToolBox.get(), UserPreferences.get(), SystemPreferences.get());
    // With these arguments the app list comes out at five entries: two surviving predictions and
    // three recent tasks.
    predictions.generate(5, 6, 8);

    List<String> apps = Lists.newArrayList();
    for (Predictions.App a : predictions.getPredictApps()) {
      apps.add(a.getPackageName());
    }
    // Trace: mail (0.6), news (0.1) once banned is dropped, then clock, camera and calc in the
    // recent tasks' order.
    assertEquals(Arrays.asList("com.example.mail", "com.example.news", "com.example.clock",
        "com.example.camera", "com.example.calc"), apps);
    Predictions.Contact contact = predictions.getPredictContacts().iterator().next();
    // Only one of the three contact results survives.
    assertEquals(1, predictions.getPredictContacts().size());
    assertEquals("441234567890", contact.getContactNumber());
    // The "CALL" method maps to PHONE.
    assertEquals(ContactMethod.PHONE, contact.getContactMethod());

    // A contact without a type counts as SMS and can be removed from behind another.
    UserPreferences.get().setValue("ALLOW_RAW_NUMBERS", true);
    SystemPreferences.get().setValue(SystemPreferences.PREDICTED_CONTACTS, gson.toJson(
        Arrays.asList(new ContactResult("441234567890", "CALL", 0.5),
            new ContactResult("445555555555", null, 0.4)),
        SystemPreferences.PREDICT_CONTACT_LIST_TYPE));
    // A new instance and a new generate call read the contact results just saved.
    predictions = Predictions.create(app, ContactsDbQuery.createContactsDbQuery(app),
        PackageToolBox.get(), UserPreferences.get(), SystemPreferences.get());
    predictions.generate(5, 6, 8);
    // The untyped result, scored 0.4, sorts after the 0.5 one.
    Predictions.Contact untyped = Iterables.getLast(predictions.getPredictContacts());
    assertEquals(ContactMethod.SMS, untyped.getContactMethod());
    predictions.remove(untyped);
    // What remains equals the contact from the first pass, compared with Contact's equals.
    assertEquals(Arrays.asList(contact), Lists.newArrayList(predictions.getPredictContacts()));
  }
}
