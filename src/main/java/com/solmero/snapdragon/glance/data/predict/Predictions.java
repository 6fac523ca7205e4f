/*
 * Builds the contacts and apps to show as predictions. generate() reads predicted apps and
 * contacts from system preferences and drops the ones the user has banned. It can also keep only
 * contacts found in the phone book, then tops up the app list with backfill apps and trims it to a
 * limit. Backfill apps come from recent tasks and then from a fixed set of stock apps. Output
 * lists live in fields guarded by the instance lock, so generate(), the getters and remove() never
 * interleave; before the first generate() the getters return empty lists.
 */
package com.solmero.snapdragon.glance.data.predict;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.solmero.consia.client.queryapi.AppResult;
import com.solmero.consia.client.queryapi.ContactResult;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.data.contacts.ContactMethod;
import com.solmero.snapdragon.glance.data.contacts.ContactsDbQuery;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.util.PackageToolBox;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Predictions {

  private static final Logger logger = GlanceLoggerFactory.getLogger();

  /**
   * A predicted contact, identified by its phone number together with how it is reached.
   */
  public static final class Contact {
    private final String contactNumber;
    private final String contactMethod;

    private Contact(ContactResult contactResult) {
      contactNumber = contactResult.getPhoneNumber();
      contactMethod = contactResult.getCommunicationType();
    }

    public String getContactNumber() {
      return contactNumber;
    }

    /**
     * Only a type equal to "CALL", ignoring case, maps to PHONE; any other string, null included,
     * maps to SMS.
     */
    public ContactMethod getContactMethod() {
      if ("CALL".equalsIgnoreCase(contactMethod)) {
        return ContactMethod.PHONE;
      } else {
        return ContactMethod.SMS;
      }
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;

      Contact contact = (Contact) o;

      // Assumes the number is non-null. Equality needs both the number and the contact method to
      // match, so the same number by call and by SMS gives two distinct contacts.
      if (getContactMethod() != contact.getContactMethod())
        return false;
      if (!contactNumber.equals(contact.contactNumber))
        return false;

      return true;
    }

    @Override
    public int hashCode() {
      // Hashes the mapped method rather than the raw string, matching equals, so "call" and "CALL"
      // for the same number hash alike.
      int result = contactNumber.hashCode();
      result = 31 * result + getContactMethod().hashCode();
      return result;
    }

  }

  /**
   * A predicted or backfill app, equal to another exactly when the package names match; this is
   * what lets the backfill set and list removals drop duplicates.
   */
  public static final class App {
    private final String packageName;

    private App(AppResult appResult) {
      packageName = appResult.getPackageName();
    }

    private App(String packageName) {
      this.packageName = packageName;
    }

    public String getPackageName() {
      return packageName;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;

      App app = (App) o;

      if (!packageName.equals(app.packageName))
        return false;

      return true;
    }

    @Override
    public int hashCode() {
      return packageName.hashCode();
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder("App{");
      sb.append("packageName='").append(packageName).append('\'');
      sb.append('}');
      return sb.toString();
    }
  }

  private final Context context;
  private final ContactsDbQuery contactsDbQuery;
  private final PackageToolBox packageToolBox;
  private final UserPreferences userPrefs;
  private final SystemPreferences sysPrefs;
  /**
   * Packages listed in the banned_apps resource, excluded from the recent-task backfill only.
   */
  private final Collection<String> blackListApps;

  /**
   * Insertion-ordered set: recent tasks come first, then stock apps, and an App already present by
   * package is not added twice.
   */
  private final Collection<App> backFillersList = Sets.newLinkedHashSet();

  private List<Contact> contactsOut = Lists.newArrayList();
  private List<AppResult> predictedApps = Lists.newArrayList();
  private List<ContactResult> predictedContacts = Lists.newArrayList();
  /**
   * Final app output; after generate() it may be a subList view of a larger list.
   */
  private List<App> appsOut = Lists.newArrayList();

  public static Predictions create(Context context,
                                   ContactsDbQuery contactsDbQuery,
                                   PackageToolBox packageToolBox,
                                   UserPreferences userPrefs,
                                   SystemPreferences sysPrefs) {
    return new Predictions(context, contactsDbQuery, packageToolBox, userPrefs, sysPrefs);
  }

  private Predictions(Context context,
                      ContactsDbQuery contactsDbQuery,
                      PackageToolBox packageToolBox,
                      UserPreferences userPrefs,
                      SystemPreferences sysPrefs) {
    this.context = context;
    this.contactsDbQuery = contactsDbQuery;
    this.packageToolBox = packageToolBox;
    this.userPrefs = userPrefs;
    this.sysPrefs = sysPrefs;
    // Copies the resource array into a list once, so each contains() check scans at most that many
    // entries.
    blackListApps = Lists.newArrayList(Arrays.asList(context.getResources().getStringArray(
        R.array.banned_apps)));
  }

  /**
   * Drops from backFillApps every app that is also in predictedApps, in place through the
   * iterator, so the padding never repeats a prediction.
   */
  private static void removePredictAppsFromBackFill(Collection<App> predictedApps,
                                                    Collection<App> backFillApps) {
    for (Iterator<App> it = backFillApps.iterator(); it.hasNext(); ) {
      if (predictedApps.contains(it.next())) {
        it.remove();
      }
    }
  }

  /**
   * Strips one leading plus per number, so "+441234" becomes "441234". Null and empty entries are
   * kept as they are, and the output keeps input order and length.
   */
  public static List<String> removePlus(Collection<String> phoneNumbers) {
    final List<String> phoneNumbersCleaned = Lists.newArrayList();
    for (String phoneNumber : phoneNumbers) {
      if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.startsWith("+")) {
        phoneNumber = phoneNumber.substring(1);
      }
      phoneNumbersCleaned.add(phoneNumber);
    }
    return phoneNumbersCleaned;
  }

  /**
   * Wraps the package of each stock-app component in an AppResult, keeping the stock-app order.
   */
  public List<AppResult> getBackFillApps() {
    List<AppResult> backFillAppsList = Lists.newArrayList();
    for (ComponentName c : getStaticAppList()) {
      backFillAppsList.add(new AppResult(c.getPackageName(), true, 1.0d));
    }
    return backFillAppsList;
  }

  /**
   * Rebuilds all per-run state; generate() calls it first under its lock, so no caller sees partly
   * built lists.
   */
  private void init() {
    initBackFillersList();
    contactsOut = Lists.newArrayList();
    appsOut = Lists.newArrayList();
    final List<AppResult> predApps = sysPrefs.getPredictApps();
    final List<ContactResult> predContacts = sysPrefs.getPredictContacts();

    logger.d("Predictions.init(): got predicted apps: %s", predApps);
    logger.d("Predictions.init(): got predicted contacts: %s", predContacts);
    // remove banned apps from predicted list
    if (predApps != null && !predApps.isEmpty()) {
      // Copies the preference list so removing banned apps never changes the list that preferences
      // returned.
      predictedApps = Lists.newArrayList(predApps);
      final Set<String> bannedApps = userPrefs.loadBannedApps();
      logger.d("Predictions.init(): got banned apps: %s", bannedApps);
      if (!bannedApps.isEmpty()) {
        for (Iterator<AppResult> iter = predictedApps.iterator(); iter.hasNext(); ) {
          final AppResult app = iter.next();
          if (bannedApps.contains(app.getPackageName())) {
            iter.remove();
          }
        }
      }
    } else {
      predictedApps = Lists.newArrayList();
    }

    if (predContacts != null && !predContacts.isEmpty()) {
      predictedContacts = Lists.newArrayList(predContacts);
      // Banned numbers lose their leading plus before an exact match against each predicted
      // number. For example, a banned "+441234" becomes "441234" and removes a predicted "441234".
      final List<String> bannedContacts = removePlus(userPrefs.loadBannedContacts());
      logger.d("Predictions.init(): got banned contacts: %s", bannedContacts);
      if (!bannedContacts.isEmpty()) {
        for (Iterator<ContactResult> iter = predictedContacts.iterator(); iter.hasNext(); ) {
          final ContactResult contact = iter.next();
          if (bannedContacts.contains(contact.getPhoneNumber())) {
            iter.remove();
          }
        }
      }
    } else {
      predictedContacts = Lists.newArrayList();
    }
  }

  /**
   * maxContacts of zero skips contacts entirely. numOfPredictions caps the app list unless
   * contacts were requested and some were predicted, in which case maxApps is the cap instead.
   */
  public synchronized void generate(int maxApps, int maxContacts, int numOfPredictions) {
    logger.d("Predictions.generate(): num apps %d, num contacts %d", maxApps, maxContacts);
    final long startTime = System.currentTimeMillis();
    init();

    // Get the contacts
    if (maxContacts != 0 && !predictedContacts.isEmpty()) {
      if (userPrefs.showPredictedContacts()) {
        // Either all predicted contacts are shown, or only those whose number exists in the
        // contacts database.
        if (userPrefs.predictNumbersNotInPhoneBook()) {
          for (ContactResult result : predictedContacts) {
            contactsOut.add(new Contact(result));
          }
        } else {
          for (ContactResult result : removeContactsNotInPhoneBook(predictedContacts)) {
            contactsOut.add(new Contact(result));
          }
        }
      }
      // With maxApps 4 and numOfPredictions 6, the app cap becomes 4 whenever any contact was
      // predicted; otherwise it stays 6.
      numOfPredictions = maxApps;
    }

    if (!predictedApps.isEmpty()) {
      for (AppResult result : predictedApps) {
        appsOut.add(new App(result));
      }

      // Padding is added only when predictions fall short. A copy of the backfill set is filtered
      // so the shared set is left intact for this run's other uses.
      if (appsOut.size() < numOfPredictions) {
        final List<App> backFillers = Lists.newArrayList(backFillersList);
        removePredictAppsFromBackFill(appsOut, backFillers);
        appsOut.addAll(backFillers);
      }
      // Trims to the cap, for example 3 predictions plus 6 backfill apps with a cap of 5 leaves
      // the 3 predictions and the first 2 backfill apps.
      appsOut =
          appsOut.subList(0, appsOut.size() < numOfPredictions ? appsOut.size() : numOfPredictions);
    } else {
      // When nothing is predicted the whole backfill list is used as it stands, in its set order.
      appsOut.addAll(backFillersList);
    }

    final long endTime = System.currentTimeMillis();
    logger.d("Predictions.generate(): took %dms", (endTime - startTime));
  }

  /**
   * Returns a snapshot, so later generate() or remove() calls do not change what a caller already
   * holds.
   */
  public synchronized Collection<Contact> getPredictContacts() {
    return ImmutableList.copyOf(contactsOut);
  }

  public synchronized Collection<App> getPredictApps() {
    return ImmutableList.copyOf(appsOut);
  }

  /**
   * Fills backFillersList afresh on each run: recent-task apps first, in the order the task list
   * gives, then stock apps.
   */
  private void initBackFillersList() {
    long startTime = System.currentTimeMillis();
    backFillersList.clear();
    // Banned apps are read through the UserPreferences singleton here rather than the injected
    // preferences.
    final Set<String> bannedApps = UserPreferences.get().loadBannedApps();
    final Map<String, App> appsMap = Maps.newLinkedHashMap();
    // exclude this app itself from the backfill list
    final String glancePackageName = context.getPackageName();
    for (ActivityManager.RecentTaskInfo task : packageToolBox.getRecentTasks()) {
      // One entry per package: a task whose package is already in the map, banned, blacklisted or
      // equal to this app's own package is skipped.
      String packageName = task.baseIntent.getComponent().getPackageName();
      if (!appsMap.containsKey(packageName) && !bannedApps.contains(packageName)
              && !blackListApps.contains(packageName) && !glancePackageName.equals(packageName)) {
        final App app = new App(packageName);
        appsMap.put(packageName, app);
      }
    }

    // The values of the linked map keep the recent-task order when added to the set.
    if (!appsMap.isEmpty()) {
      // A linked map keeps the order of the recent tasks, most recent first.
      backFillersList.addAll(appsMap.values());
    } else {
      logger.d("Predictions.initBackFillersList(): running tasks backfill list is empty" +
              " (all apps have been banned or no running tasks available)");
    }

    // add static list of apps as backup in case all running tasks are banned or if there are
    // not enough running tasks available
    for (AppResult staticApp : getBackFillApps()) {
      // Stock apps are checked only against the user's banned set; one already taken from recent
      // tasks is silently skipped by the set.
      if (!bannedApps.contains(staticApp.getPackageName())) {
        backFillersList.add(new App(staticApp));
      }
    }
    if (!backFillersList.isEmpty()) {
      logger.d("Predictions.initBackFillersList(): backfill list %s", backFillersList);
    } else {
      logger.d("Predictions.initBackFillersList(): static backfill list is empty as all apps have" +
              " been banned");
    }

    final long endTime = System.currentTimeMillis();
    logger.d("Predictions.initBackFillersList(): took %dms", (endTime - startTime));
  }

  /**
   * Keeps input order and queries the contacts database once per predicted contact, which is why
   * its duration is logged.
   */
  private List<ContactResult> removeContactsNotInPhoneBook(Collection<ContactResult> predictedContacts) {
    final List<ContactResult> filteredContacts = Lists.newArrayList();
    final long startTime = System.currentTimeMillis();
    for (ContactResult contact : predictedContacts) {
      if (contactsDbQuery.checkExists(contact.getPhoneNumber())) {
        filteredContacts.add(contact);
      }
    }
    final long endTime = System.currentTimeMillis();
    logger.d("Predictions.removeContactsNotInPhoneBook(): took %dms", (endTime - startTime));
    return filteredContacts;
  }

  /**
   * Removes the first equal app from the current output, so it stays out until the next generate()
   * rebuilds the list.
   */
  public synchronized void remove(App app) {
    appsOut.remove(app);
  }

  /**
   * Removes the first contact equal by number and method; the same number reached the other way
   * stays.
   */
  public synchronized void remove(Contact contact) {
    contactsOut.remove(contact);
  }

  /**
   * Get intents to stock SMS, Phone, Calendar, Maps, and Gmail applications on the device.
   * This acts only as a backup list of apps.
   *
   * @return Component name for default SMS, Phone, Calendar, Maps, and Gmail.
   */
  private Collection<ComponentName> getStaticAppList() {
    // Collects components in a fixed order: dialer, SMS, Gmail, Maps, calendar. Any whose intent
    // cannot be resolved is logged and left out, so the result may be shorter or empty.
    List<ComponentName> staticAppsList = Lists.newArrayList();
    // Resolves whichever app handles the dial action rather than a named package.
    final Intent dialIntent = new Intent(Intent.ACTION_DIAL);
    // get the picked dialer intent
    final Intent dialer = packageToolBox.getLaunchIntentForIntent(dialIntent);

    if (dialer != null) {
      staticAppsList.add(dialer.getComponent());
    } else {
      logger.d("Predictions.getStaticAppList(): intent for dialer not found");
    }

    // From KitKat on, the platform reports the default SMS package; before it, the first available
    // stock messaging package is looked up instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      final String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
      final Intent defaultSmsIntent = packageToolBox.getLaunchIntentForPackage(defaultSmsPackage);
      if (defaultSmsIntent != null) {
        staticAppsList.add(defaultSmsIntent.getComponent());
      } else {
        logger.d("Predictions.getStaticAppList(): intent for %s not found", defaultSmsPackage);
      }
    } else {
      Intent smsPromptIntent = packageToolBox.getStockAppIntent(
          PackageToolBox.Packages.STOCK_MESSAGE_PACKAGES);
      if (smsPromptIntent != null) {
        staticAppsList.add(smsPromptIntent.getComponent());
      } else {
        logger.d("Predictions.getStaticAppList(): intent for %s not found",
                Arrays.toString(PackageToolBox.Packages.STOCK_MESSAGE_PACKAGES));
      }
    }

    final Intent gmailIntent = packageToolBox.getLaunchIntentForPackage(PackageToolBox.Packages.GMAIL);
    if (gmailIntent != null) {
      staticAppsList.add(gmailIntent.getComponent());
    } else {
      logger.d("Predictions.getStaticAppList(): intent for %s not found", PackageToolBox.Packages.GMAIL);
    }

    final Intent mapsIntent = packageToolBox.getLaunchIntentForPackage(PackageToolBox.Packages.GOOGLE_MAPS);
    if (mapsIntent != null) {
      staticAppsList.add(mapsIntent.getComponent());
    } else {
      logger.d("Predictions.getStaticAppList(): intent for %s not found",
          PackageToolBox.Packages.GOOGLE_MAPS);
    }

    // The calendar intent comes from the toolbox; when it is missing, the stock calendar package
    // names are logged.
    final Intent calendarIntent = packageToolBox.getDefaultCalendarIntent();
    if (calendarIntent != null) {
      staticAppsList.add(calendarIntent.getComponent());
    } else {
      logger.d("Predictions.getStaticAppList(): intent for %s not found",
          Arrays.toString(PackageToolBox.Packages.STOCK_CALENDAR_PACKAGES));
    }
    return staticAppsList;
  }
}
