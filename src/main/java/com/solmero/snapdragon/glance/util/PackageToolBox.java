/*
 * Wraps PackageManager and ActivityManager lookups in one process-wide instance, so init(Context)
 * must run once before any get() call. The constructor resolves calendar and clock launch intents
 * up front by trying each stock package name in order. Most package checks go through
 * getLaunchIntentForPackage, which returns null rather than throwing when a package is not
 * installed. The icon helpers fall back to the platform's default app icon. Launcher activities
 * are collected into UserApp holders that can be sorted by label, and the camera starts through
 * one of two prebuilt intents chosen by whether the device is secured.
 */
package com.solmero.snapdragon.glance.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Telephony;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;

import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class PackageToolBox {

  /**
   * Set by the first init call and never cleared, so later init calls keep the first instance and
   * the Context it was given.
   */
  private static PackageToolBox instance;

  /**
   * Interface fields are implicitly public static final, so these are shared constants read
   * directly by the methods below.
   */
  public interface Packages {
    final String SBG = "com.solmero.snapdragon.app";
    final String PHONE = "com.android.phone";
    final String DIALER = "com.android.dialer";
    final String GMAIL = "com.google.android.gm";
    final String HANGOUTS = "com.google.android.talk";
    final String GOOGLE_MAPS = "com.google.android.apps.maps";

    final String[] STOCK_CLOCK_PACKAGES = {
        "com.google.android.deskclock",
        "com.android.deskclock",
        "com.sonyericsson.alarm",
        "com.htc.android.worldclock",
        "com.motorola.blur.alarmclock",
        "com.sec.android.app.clockpackage",
        "com.lge.clock"
    };

    final String[] STOCK_CALENDAR_PACKAGES = {
        "com.google.android.calendar",
        "com.android.calendar",
        "com.htc.calendar"
    };

    final String[] STOCK_MESSAGE_PACKAGES = {
        "com.google.android.mms",
        "com.google.android.talk",
        "com.android.mms"
    };

    final String[] EMAIL_PACKAGES = {
        "com.android.email",
        "com.google.android.email",
        "com.google.android.gm"
    };
  }

  private final PackageManager packageManager;
  private final ActivityManager activityManager;
  private static final Logger logger = GlanceLoggerFactory.getLogger();
  /**
   * Held for the lifetime of the instance and used for startActivity and the default SMS lookup.
   */
  private Context context;
  /**
   * Resolved once in the constructor and not refreshed. It is null when none of the stock calendar
   * packages has a launch intent.
   */
  private Intent calendarIntent;
  private Intent clockIntent;

  private PackageToolBox(Context context) {
    this.context = context;
    packageManager = context.getPackageManager();
    activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // Runs after packageManager is assigned because getStockAppIntent reads that field; moving
    // these two lines above it would fail on a null field.
    calendarIntent = getStockAppIntent(Packages.STOCK_CALENDAR_PACKAGES);
    clockIntent = getStockAppIntent(Packages.STOCK_CLOCK_PACKAGES);
  }

  /**
   * Synchronized together with get(), so two threads cannot build two instances. Only the first
   * caller's Context is kept.
   */
  public static synchronized void init(Context context) {
    if (instance == null) {
      instance = new PackageToolBox(context);
    }
  }

  public static synchronized PackageToolBox get() {
    if (instance == null) {
      throw new IllegalStateException("PackageToolBox: call init() first");
    }
    return instance;
  }

  /**
   * NEW_TASK lets this start from a non-Activity Context such as the one this class holds, and
   * EXCLUDE_FROM_RECENTS keeps the secure camera out of the recents list.
   */
  private static final Intent SECURE_CAMERA_INTENT =
      new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE)
          .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

  private static final Intent INSECURE_CAMERA_INTENT =
      new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

  public static Intent getSecureCameraIntent() {
    return SECURE_CAMERA_INTENT;
  }

  public static Intent getInsecureCameraIntent() {
    return INSECURE_CAMERA_INTENT;
  }

  /**
   * Built from the calendar package array when the class loads. isCalendarApp is an exact string
   * match against these names.
   */
  private static final Set<String> calendarApps = Sets.newHashSet(Packages.STOCK_CALENDAR_PACKAGES);

  public static boolean isCalendarApp(String pkg) {
    return calendarApps.contains(pkg);
  }

  /**
   * Builds a new immutable copy on each call, so callers cannot change the shared array through
   * the result.
   */
  public static Set<String> getEmailAppPkgs() {
    return ImmutableSet.copyOf(Sets.newHashSet(Arrays.asList(Packages.EMAIL_PACKAGES)));
  }

  /**
   * The result always contains the stock messaging packages. On KitKat and later it adds the
   * system's default SMS package when that package has a launch intent. Older releases instead add
   * every package whose activity handles an SMS intent built with empty arguments. The set removes
   * duplicates.
   */
  public Set<String> getMessageAppPkgs() {
    final Set<String> pkgs = Sets.newHashSet();
    // Telephony.Sms.getDefaultSmsPackage exists only from API 19 (KITKAT), so this check guards
    // that call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // Special processing for KitKat
      final Intent defaultSmsIntent = getLaunchIntentForPackage(Telephony.Sms.getDefaultSmsPackage(context));
      if (defaultSmsIntent != null) {
        pkgs.add(defaultSmsIntent.getComponent().getPackageName());
      } else {
        logger.d("PackageToolBox.getMessageAppPkgs(): Default sms app intent for %s not found",
            Telephony.Sms.getDefaultSmsPackage(context));
      }
    } else {
      for (ResolveInfo info : packageManager.queryIntentActivities(Util.makeSmsIntent(context, "", ""), 0)) {
        pkgs.add(info.activityInfo.packageName);
      }
    }
    pkgs.addAll(Arrays.asList(Packages.STOCK_MESSAGE_PACKAGES));
    return ImmutableSet.copyOf(pkgs);
  }

  @Nullable
  public Intent getStockAppIntent(String[] pkgs) {
    for (String pkg : pkgs) {
      Intent i = getLaunchIntentForPackage(pkg);
      if (i != null) {
        return i;
      }
    }
    return null;
  }

  /**
   * Builds an explicit intent for exactly this component. NEW_TASK is needed because the held
   * Context may not be an Activity. RESET_TASK_IF_NEEDED lets an existing task of that app be
   * reset when it is brought forward.
   */
  public void launchComponent(ComponentName componentName) {
    Intent intent = new Intent();
    intent.setComponent(componentName);
    intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
        Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  /**
   * Changes the component's enabled state through PackageManager, and the state persists.
   * DONT_KILL_APP keeps this process alive during the change.
   */
  public void enableComponent(Class c) {
    packageManager.setComponentEnabledSetting(
        new ComponentName(context.getApplicationContext(), c),
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP);
  }

  /**
   * FLAG_SYSTEM has the value 1, so comparing the masked flags with 1 tests that bit. A package
   * that is not installed returns false.
   */
  public boolean isSystemApp(String packageName) {
    try {
      return (packageManager.getApplicationInfo(packageName, 0).flags &
          ApplicationInfo.FLAG_SYSTEM) == 1;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Orders apps by label using the default locale's Collator, so "apple" sorts before "Banana"
   * even though the case differs. Two apps that share a label, such as two called "Mail", are then
   * ordered by package name.
   */
  public static final Comparator<UserApp> USER_APP_COMPARATOR = new Comparator<UserApp>() {
    private final Collator collator = Collator.getInstance();

    @Override
    public int compare(UserApp o1, UserApp o2) {
      final int c = collator.compare(o1.getLabel(), o2.getLabel());
      return c == 0 ? collator.compare(o1.getComponentName().getPackageName(),
          o2.getComponentName().getPackageName()) : c;
    }
  };

  /**
   * Snapshot of one launcher activity whose label and icon are loaded once when it is created.
   */
  public static final class UserApp {
    private final ComponentName componentName;
    private final String label;
    private final Drawable icon;
    private ResolveInfo resolveInfo;

    public UserApp(String label, Drawable icon, ComponentName componentName,
                   ResolveInfo resolveInfo) {
      this.label         = label;
      this.icon          = icon;
      this.componentName = componentName;
      this.resolveInfo   = resolveInfo;
    }

    public ComponentName getComponentName() {
      return componentName;
    }

    public String getLabel() {
      return label;
    }

    public Drawable getIcon() {
      return icon;
    }

    public ResolveInfo getResolveInfo() {
      return resolveInfo;
    }
  }

  /**
   * Queries every MAIN/LAUNCHER activity and loads each label and icon eagerly, which is the cost
   * the debug log times. It returns a new mutable list. Without sorting, the order is whatever
   * PackageManager returns. Because the method is synchronized, concurrent callers run one at a
   * time.
   */
  public synchronized List<UserApp> getAllUserApps(boolean doSort) {
    final long now = System.currentTimeMillis();

    final List<UserApp> userApps = Lists.newArrayList();
    for (ResolveInfo info : packageManager.queryIntentActivities(
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
      userApps.add(new UserApp(info.loadLabel(packageManager).toString(),
          info.loadIcon(packageManager), new ComponentName(info.activityInfo.packageName,
          info.activityInfo.name), info));
    }
    if (doSort) {
      Collections.sort(userApps, USER_APP_COMPARATOR);
    }
    logger.d("PackageToolBox.getAllUserApps(): took %dms", System.currentTimeMillis() - now);
    return userApps;
  }

  @Nullable
  public Intent getLaunchIntentForIntent(Intent intent) {
    Intent result = null;
    try {
      long now = System.currentTimeMillis();
      List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, 0);
      if (resInfo != null && !resInfo.isEmpty()) {
        result = new Intent(Intent.ACTION_MAIN);
        result.addCategory(Intent.CATEGORY_LAUNCHER);
        result.setComponent(new ComponentName(resInfo.get(0).activityInfo.packageName,
            resInfo.get(0).activityInfo.name));
      } else {
        logger.d("PackageToolBox.getLaunchIntentForIntent(): took %dms",
            System.currentTimeMillis() - now);
      }
    } catch (Exception e) {
      result = null;
    }
    return result;
  }

  public boolean canLaunchPackage(String pkg) {
    return getLaunchIntentForPackage(pkg) != null;
  }

  @Nullable
  public Intent getDefaultClockIntent() {
    return clockIntent;
  }

  @Nullable
  public Intent getDefaultCalendarIntent() {
    return calendarIntent;
  }

  @Nullable
  public Intent getLaunchIntentForPackage(String pkg) {
    Intent intent = null;
    try {
      long now = System.currentTimeMillis();
      packageManager.getPackageInfo(pkg, 0);
      intent = packageManager.getLaunchIntentForPackage(pkg);
      logger.d("PackageToolBox.getLaunchIntentForPackage(): [%s] took %dms", pkg,
          System.currentTimeMillis() - now);
    } catch (PackageManager.NameNotFoundException e) {
      // pass
    }
    return intent;
  }

  public boolean packageExists(String pkg) {
    try {
      packageManager.getPackageInfo(pkg, PackageManager.GET_META_DATA);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      // pass
    }
    return false;
  }

  public String getAppName(ResolveInfo app) {
    String label = app.loadLabel(packageManager).toString();
    if (label == null) {
      label = app.activityInfo.name;
    }
    return label;
  }

  /**
   * ActivityInfo.getIconResource returns the activity's own icon, or the application icon when the
   * activity has none. That id is then loaded from the activity's package at the requested
   * density.
   */
  public Drawable getFullResIcon(ResolveInfo app, int density) {

    return getFullResIcon(app.activityInfo.packageName,
        app.activityInfo.getIconResource(), density);
  }

  /**
   * Loads the platform's generic app icon at the given density. If the density-specific lookup
   * returns null, the default-density drawable is used.
   */
  public static Drawable getFullResDefaultActivityIcon(int density) {
    @SuppressWarnings("deprecation")
    Drawable draw = Resources.getSystem().getDrawableForDensity(
        android.R.mipmap.sym_def_app_icon, density);
    if (draw == null) {
      draw = Resources.getSystem().getDrawable(android.R.mipmap.sym_def_app_icon);
    }
    return draw;
  }

  /**
   * Returns null for a resId of 0 or for any failure, which is logged. This differs from
   * getFullResIcon, which falls back to the default icon.
   */
  @Nullable
  public Drawable getIcon(String pkg, int resId) {
    try {
      Resources res = packageManager.getResourcesForApplication(pkg);
      if (res != null && resId != 0) {
        return res.getDrawable(resId);
      }
    } catch (Exception e) {
      logger.e("PackageToolBox.getIcon(): Failed to get icon for pkg [%s]", e, pkg);
    }
    return null;
  }

  /**
   * A resourceId of 0, a package that is not installed, any exception, or a density lookup
   * returning null all end with the platform's default app icon.
   */
  @Nullable
  public Drawable getFullResIcon(String pkg, int resourceId, int density) {
    try {
      Resources res = packageManager.getResourcesForApplication(pkg);
      if (res != null && resourceId != 0) {
        Drawable iconDrawable = res.getDrawableForDensity(resourceId, density);
        if (iconDrawable == null) {
          iconDrawable = getFullResDefaultActivityIcon(density);
        }
        return iconDrawable;
      }
    } catch (Exception e) {
      logger.e("PackageToolBox.getFullResIcon(): Failed to get icon for pkg [%s]", e, pkg);
    }
    return getFullResDefaultActivityIcon(density);
  }

  /**
   * Returns null when the package is not installed.
   */
  @Nullable
  public Drawable getApplicationIcon(String pkg) {
    Drawable d = null;
    try {
      PackageInfo packageInfo = packageManager.getPackageInfo(pkg, 0);
      d = packageManager.getApplicationIcon(packageInfo.packageName);
    } catch (PackageManager.NameNotFoundException e) {
      // pass
    }
    return d;
  }

  /**
   * Uses the application-level label rather than an activity label. Returns null for an unknown
   * package.
   */
  @Nullable
  public String getAppName(String pkg) {
    String name = null;
    try {
      ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pkg, 0);
      name = (String) packageManager.getApplicationLabel(applicationInfo);
    } catch (PackageManager.NameNotFoundException e) {
      // pass
    }
    return name;
  }

  @Nullable
  public ResolveInfo getResolveInfo(Intent intent) {
    return packageManager.resolveActivity(intent, 0);
  }

  /**
   * setPackage limits the MAIN/LAUNCHER query to one package. A thrown exception returns null,
   * which is different from the empty list returned for a package that has no launcher activities.
   */
  @Nullable
  public List<ResolveInfo> getActivitiesForPackage(String pkg) {
    List<ResolveInfo> activities = null;
    try {
      long now = System.currentTimeMillis();
      Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
      mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      mainIntent.setPackage(pkg);
      activities = packageManager.queryIntentActivities(mainIntent, 0);
      logger.d("PackageToolBox.getActivitiesForPackage(): took %dms", System.currentTimeMillis() - now);
    } catch (Exception e) {
      logger.d("PackageToolBox.getActivitiesForPackage(): %s failed", e, pkg);
      activities = null;
    }
    return activities;
  }

  /**
   * Considers only activities in the DEFAULT category, unlike getResolveInfo, which passes no
   * flags.
   */
  @Nullable
  public ResolveInfo getDefaultAppResolveInfo(Intent intent) {
    return packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
  }

  /**
   * Uses the secure camera only when the device is secured and some activity handles that action.
   * Otherwise it falls back to the normal camera. If neither intent resolves, it only logs an
   * error.
   */
  public void launchCamera() {
    if (Util.isDeviceSecured(context) && isLaunchable(SECURE_CAMERA_INTENT)) {
      context.startActivity(SECURE_CAMERA_INTENT);
    } else if (isLaunchable(INSECURE_CAMERA_INTENT)) {
      context.startActivity(INSECURE_CAMERA_INTENT);
    } else {
      logger.e("PackageToolBox.launchCamera(): no intent available to launch camera");
    }
  }

  /**
   * MATCH_DEFAULT_ONLY applies the same DEFAULT-category filter that startActivity uses for
   * implicit intents, so a true result means launchCamera can start this intent.
   */
  public boolean isLaunchable(Intent intent) {
    List<ResolveInfo> resolves = packageManager.queryIntentActivities(
        intent, PackageManager.MATCH_DEFAULT_ONLY);
    return resolves != null && resolves.size() > 0;
  }

  /**
   * Integer.MAX_VALUE requests every recent task. RECENT_IGNORE_UNAVAILABLE drops tasks that
   * cannot be brought back.
   */
  public List<ActivityManager.RecentTaskInfo> getRecentTasks() {
    return activityManager.getRecentTasks(Integer.MAX_VALUE,
        ActivityManager.RECENT_IGNORE_UNAVAILABLE);
  }
}
