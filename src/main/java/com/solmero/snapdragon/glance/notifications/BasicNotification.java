package com.solmero.snapdragon.glance.notifications;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.util.FormatUtil;
import com.solmero.snapdragon.glance.util.PackageToolBox;
import com.solmero.snapdragon.glance.util.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Basic notification.
 */
public abstract class BasicNotification implements GlanceNotification {
  private static final Logger logger = GlanceLoggerFactory.getLogger();
  /**
   * Package name (e.g. com.google.com) for the package that generated this
   * notification. Note that an application can generate multiple notifications,
   * this is just the package that generated this notification.
   */
  private final String appPackage;
  /**
   * The title shown in the first line of the notification (usually a sender
   * name).
   */
  protected String notificationTitleText;
  /**
   * Body of the notification that shows small content text (or when expanded,
   * the big content text).
   */
  protected String notificationBodyText;
  /**
   * Indicate whether or not this notification has content or not. If it doesn't
   * (the default case), then we'll fallback to using a generic notification
   * rendering for the notification.
   */
  protected boolean hasContent;
  /**
   * Application icon.
   */
  private final Drawable appIcon;
  /**
   * Pattern to parse the leading digits of a count text, e.g. "3 new".
   */
  private static final Pattern DIGITS = Pattern.compile("(^[\\d]+)");
  /**
   * Count shown at the notification.
   */
  protected int count;
  /**
   * Small icon shown at the notification.
   */
  protected Drawable smallIcon;
  /**
   * Indicate whether or not to use the application icon (the app_image in the
   * notification) or not.
   */
  private final boolean useAppIcon;
  /**
   * Id of the notification, used by the operating system when it manages
   * notifications.
   */
  private final long id;
  /**
   * Tag associated with the notification, used by the operating system to
   * identify this notification.
   */
  private final String tag;
  /**
   * Time at which the source notification was posted.
   */
  private final long notificationPostTime;
  /**
   * The timestamp set on the notification ({@code Notification.when}).
   */
  private final long when;
  /**
   * Priority for this notification, higher number, higher priority (e.g.
   * {@link android.app.Notification#PRIORITY_MAX} is a higher priority than
   * {@link android.app.Notification#PRIORITY_LOW}.
   */
  private final int priority;
  /**
   * Context to load/access package resources.
   */
  protected final Context context;
  /**
   * Used to process package information.
   */
  protected final PackageToolBox packageToolBox;
  /**
   * Used to process notification views.
   */
  protected final NotificationViewIds notificationViewIds;
  /**
   * Name to display for this package, computed only once.
   */
  private final String appName;
  /**
   * LayOut inflater.
   */
  private final LayoutInflater layoutInflater;
  /**
   * Converted notification object given to us by the OS (for instance,
   * com.android.SystemUI)
   */
  private final StatusBarNotification sbn;

  /**
   * Constructor for a basic notification.
   *
   * @param sbn        the notification that this object will operate on
   * @param context    the context used to access package resources
   * @param useAppIcon flag on whether or not an app icon needs to be shown
   *                   along with the notification
   */
  public BasicNotification(StatusBarNotification sbn,
                           Context context,
                           PackageToolBox packageToolBox,
                           boolean useAppIcon,
                           NotificationViewIds notificationViewIds) {
    // sbn must be non-null, since its fields are read right away. Title and body start null,
    // hasContent false and count 0 until a subclass parses content after this constructor returns.
    this.id = sbn.getId();
    this.tag = sbn.getTag();
    this.appPackage = sbn.getPackageName();
    this.sbn = sbn;
    this.hasContent = false;
    this.count = 0;
    this.notificationPostTime = sbn.getPostTime();
    this.when = sbn.getNotification().when;
    this.priority = sbn.getNotification().priority;

    this.context = context;
    this.packageToolBox = packageToolBox;

    this.useAppIcon = useAppIcon;
    this.notificationViewIds = notificationViewIds;

    // Icon and app name are looked up once here, so getView does not query packageToolBox each
    // time a view is bound.
    this.appIcon = packageToolBox.getApplicationIcon(getNotificationPackage());
    this.appName = packageToolBox.getAppName(appPackage);
    this.layoutInflater = LayoutInflater.from(context);
  }

  @Override
  public String getTitle() {
    return notificationTitleText;
  }

  @Override
  public String getNotificationPackage() {
    return appPackage;
  }

  @Override
  public boolean isOngoing() {
    return sbn.isOngoing();
  }

  @Override
  public long getNotificationId() {
    return id;
  }

  @Override
  public String getNotificationTag() {
    return tag;
  }

  @Override
  public boolean hasContent() {
    return hasContent;
  }

  @Override
  public long getNotificationPostTime() {
    return notificationPostTime;
  }

  @Override
  public long getWhen() {
    return when;
  }

  @Override
  public int getPriority() {
    return priority;
  }

  @Override
  public GlanceNotification.Type getType() {
    return GlanceNotification.Type.BASIC;
  }

  /**
   * A recycled view must have been built by this method, because its tag is cast to ViewHolder.
   */
  @Override
  public View getView(View view) {
    final ViewHolder viewHolder;
    if (null == view) {
      view = layoutInflater.inflate(R.layout.basic_notification, null);
      // cache view fields into the holder
      viewHolder = new ViewHolder();
      viewHolder.titleText = (TextView) view.findViewById(R.id.notification_title);
      viewHolder.contentText = (TextView) view.findViewById(R.id.notification_content);
      viewHolder.icon = (ImageView) view.findViewById(R.id.notification_icon);
      viewHolder.timeText = (TextView) view.findViewById(R.id.notification_time);
      viewHolder.count = (TextView) view.findViewById(R.id.notification_count);
      viewHolder.smallIcon = (ImageView) view.findViewById(R.id.notification_icon_small);
      viewHolder.countContainer = view.findViewById(R.id.notification_count_container);
      view.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) view.getTag();
    }

    // When useAppIcon is false the icon view is left untouched, so a recycled view keeps whatever
    // image it already held.
    if (useAppIcon) {
      viewHolder.icon.setImageDrawable(appIcon);
    }

    // The fallback is stored in the field, so getTitle returns the app name after the first
    // getView call.
    if (TextUtils.isEmpty(notificationTitleText)) {
      // Fall back to the application name when no title was parsed.
      this.notificationTitleText = appName;
    }
    viewHolder.titleText.setText(notificationTitleText);
    viewHolder.contentText.setText(notificationBodyText);

    // A post time of 0 or less is treated as unknown, and the label is cleared instead of showing
    // time elapsed since the epoch.
    if (notificationPostTime <= 0) {
      viewHolder.timeText.setText("");
    } else {
      viewHolder.timeText.setText(
              FormatUtil.formatElapsedTime(context, System.currentTimeMillis() - notificationPostTime));
    }

    // Setting count and small icons (if they were parsed)
    if ((0 >= count) && (smallIcon == null)) {
      // The container is hidden only when there is neither a positive count nor a small icon.
      // Either one alone makes it visible.
      viewHolder.countContainer.setVisibility(View.GONE);
    } else {
      viewHolder.countContainer.setVisibility(View.VISIBLE);

      if (0 < count) {
        viewHolder.count.setVisibility(View.VISIBLE);
        // A count of 999 or more is capped on screen. For example, 1500 shows "999+", and so does
        // exactly 999.
        if (count >= 999) {
          viewHolder.count.setText("999+");
        } else {
          viewHolder.count.setText(String.valueOf(count));
        }
      } else {
        viewHolder.count.setVisibility(View.GONE);
      }

      if (smallIcon != null) {
        viewHolder.smallIcon.setVisibility(View.VISIBLE);
        viewHolder.smallIcon.setImageDrawable(smallIcon);
      } else {
        viewHolder.smallIcon.setVisibility(View.GONE);
      }
    }

    return view;
  }

  /**
   * @return count shown in the notification
   */
  @Override
  public int getCount() {
    return count;
  }

  /**
   * Click on this notification.
   */
  @Override
  public void clickContent() {
    // Sends the notification's own PendingIntent first. If it is missing or sending throws, the
    // app's launch intent is started instead. If that is also null, only an error is logged.
    boolean didCallOriginalOnclick = false;
    try {
      if (sbn != null && sbn.getNotification() != null && sbn.getNotification().contentIntent != null) {
        sbn.getNotification().contentIntent.send();
        didCallOriginalOnclick = true;
      }
    } catch (Exception e) {
      logger.e("BasicNotification.clickContent(): Failed send original PendingIntent, will launch %s via" +
              " default launcher", appPackage, e);
    }
    if (!didCallOriginalOnclick) {
      Intent intent = packageToolBox.getLaunchIntentForPackage(appPackage);
      if (intent != null) {
        context.startActivity(intent);
      } else {
        logger.e("BasicNotification.clickContent(): Failed launching  %s via default launcher.", appPackage);
      }
    }
  }

  /**
   * Creates a notification view parser for the small content view and parses it. You can use it to
   * extract text, manipulate views, and query multiple aspects of the notification view.
   *
   * @param reload Indicate whether or not we need to reload views from the remote view that we have
   *               or not.
   * @return a notification view parser to use to manipulate/extract data from the views
   */
  @Nullable
  protected NotificationViewParser getSmallContentViewParser(boolean reload) {
    // Returns null when the notification has no small content view.
    RemoteViews smallNotificationView = sbn.getNotification().contentView;
    NotificationViewParser notificationViews = null;

    if (smallNotificationView != null) {
      notificationViews =
              NotificationViewParser.parse(appPackage, context, smallNotificationView, this.notificationViewIds, reload, sbn.getId());
      if (Util.isDebugOrVerboseEnabled()) {
        logger.d("Notification (small content views) for package [%s] %s", appPackage, notificationViews);
      }
    }

    return notificationViews;
  }

  /**
   * Creates a view parser for the big content view and parses it. You can use it to extract
   * text, manipulate views, and query multiple aspects of the notification view.
   *
   * @param reload Indicate whether or not we need to reload views from the remote view that we have
   *               or not.
   * @return a notification view parser to use to manipulate/extract data from the views
   */
  @Nullable
  protected NotificationViewParser getBigContentViewParser(boolean reload) {
    // Returns null when the notification has no big content view.
    RemoteViews bigNotificationView = sbn.getNotification().bigContentView;
    NotificationViewParser notificationViews = null;
    if (bigNotificationView != null) {
      notificationViews = NotificationViewParser.parse(appPackage,
              context, bigNotificationView, this.notificationViewIds, reload, sbn.getId());
      if (Util.isDebugOrVerboseEnabled()) {
        logger.d("Notification (big content views) for package [%s] %s",
                appPackage, notificationViews);
      }
    }

    return notificationViews;
  }

  /**
   * Looks up the given view ID's in the parsed notification and sets the title text and body text
   * from them when the matching view is not empty.
   *
   * @param notificationViewParser the parser holding the notification views
   * @param titleViewIds       an int[] array containing the ID's mapping to the notification title
   * @param bodyViewIds        an int[] array containing the ID's mapping to the notification body
   * @param isIconPresent      boolean if the small notification icon is present inside this notification
   * @param isCountPresent     boolean if a count is present inside this notification
   */
  protected void getContent(NotificationViewParser notificationViewParser, int[] titleViewIds,
                            int[] bodyViewIds, boolean isIconPresent, boolean isCountPresent) {

    // The parser must be non-null. Title and body are overwritten only when the parser finds a
    // view other than its empty sentinel, so earlier values survive a miss.
    if (null != titleViewIds && !notificationViewParser.get(titleViewIds).equals(NotificationViewData.emptyView())) {
      this.notificationTitleText = notificationViewParser.get(titleViewIds).getText().toString();
    }

    if (null != bodyViewIds && !notificationViewParser.get(bodyViewIds).equals(NotificationViewData.emptyView())) {
      this.notificationBodyText = notificationViewParser.get(bodyViewIds).getText().toString();
    }

    if (isIconPresent) {
      this.smallIcon = notificationViewParser.getSmallIcon();
    }

    // When the flag is set, the parser's count replaces the current count, even if it is 0.
    if(isCountPresent)
      this.count = notificationViewParser.getCount();
  }

  /**
   * Extract count from parsed String.
   * The text is expected to start with digits, for instance <b>1 Message</b><br>
   * We'll parse out the leading number in the count string.
   *
   * @param countText The text with a number at the beginning.
   */
  protected void parseCount(String countText) {
    // Example: "  12 new" is trimmed to "12 new" and sets count to 12. Text without leading
    // digits, such as "new 12", leaves count unchanged. A digit run too large for an int makes
    // parseInt throw, and count is reset to 0.
    try {
      if (!TextUtils.isEmpty(countText)) {
        countText = countText.trim();
        // The pattern is anchored with ^, so find() matches only digits at the very start of the
        // trimmed text.
        Matcher m = DIGITS.matcher(countText);
        if (m.find()) {
          this.count = Integer.parseInt(m.group(1));
        }
      }
    } catch (Exception e) {
      this.count = 0;
    }
  }

  /**
   * Identity is the package, id and tag, the same triple the OS uses. Post time and content are
   * ignored, so an updated notification equals its earlier version. Because getClass is compared,
   * instances of different subclasses are never equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    BasicNotification that = (BasicNotification) o;

    return (id == that.id) && appPackage.equals(that.appPackage)
            && (tag != null ? tag.equals(that.tag) : that.tag == null);
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit id into an int and mixes in only the fields equals compares, which keeps
    // hashCode consistent with equals.
    int result = (int) (id ^ (id >>> 32));
    result = 31 * result + (tag != null ? tag.hashCode() : 0);
    result = 31 * result + appPackage.hashCode();
    return result;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("BasicNotification{");
    sb.append("appPackage='").append(appPackage).append('\'');
    sb.append('}');
    return sb.toString();
  }

  /**
   * Caches child views on the inflated view's tag, so recycling skips the findViewById lookups.
   */
  private static final class ViewHolder {
    ImageView icon;
    ImageView smallIcon;
    TextView titleText;
    TextView contentText;
    TextView count;
    View countContainer;
    TextView timeText;
  }
}
