package com.solmero.snapdragon.glance.notifications;

import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.util.PackageToolBox;

/**
 * Notification whose content is parsed from its standard content views.
 */
public class GenericNotification extends BasicNotification {
	/**
	 * A separate static logger from BasicNotification's private one, fetched at class load.
	 */
	private static final Logger logger = GlanceLoggerFactory.getLogger();
	private NotificationViewParser.NotificationText bigContent;
	private NotificationViewParser.NotificationText smallContent;
	private NotificationViewParser bigNotificationViewParser;
	private NotificationViewParser smallNotificationViewParser;

	/**
	 * Constructor for a generic notification.
	 * 
	 * @param sbn
	 *            the notification that this object will operate on
	 * 
	 * @param context
	 *            the context used to access package resources
	 * 
	 * @param useAppIcon
	 *            flag on whether or not an app icon needs to be shown along with
	 *            the notification
	 */
	public GenericNotification(StatusBarNotification sbn, Context context,
			PackageToolBox toolBox, boolean useAppIcon,
			NotificationViewIds notificationViewIds) {
		super(sbn, context, toolBox, useAppIcon, notificationViewIds);
		// Parsing runs inside the constructor, so the object is fully populated and already
		// registered with NotificationsDataSharing when the constructor returns.
		parse();
	}

	/**
	 * Either parser may be null when the notification lacks that content view. Both are kept,
	 * because the icon and count fallbacks below use them.
	 */
	private void parse() {
		this.bigNotificationViewParser = getBigContentViewParser(true);
		if (bigNotificationViewParser != null)
			this.bigContent = this.bigNotificationViewParser.extractText();
		this.smallNotificationViewParser = getSmallContentViewParser(true);
		if (smallNotificationViewParser != null)
			smallContent = this.smallNotificationViewParser.extractText();
		getContent();
	}

	/**
	 * Get title and body text for a generic Notification.
	 * 
	 */
	private void getContent() {
		// Parsing has happened at creation, so we need to pick the appropriate
		// values from both small and big content views.

		// Usually, a generic notification has at least a title and body.
		if (smallContent != null
				&& !TextUtils.isEmpty(smallContent.getTitle())) {
			// The small view wins for both title and body. The big view is consulted only when the
			// small view's text is empty.
			this.notificationTitleText = smallContent.getTitle().toString();
		} else if (bigContent != null
				&& !TextUtils.isEmpty(bigContent.getTitle())) {
			this.notificationTitleText = bigContent.getTitle().toString();
		}

		if (smallContent != null && !TextUtils.isEmpty(smallContent.getBody())) {
			this.notificationBodyText = smallContent.getBody().toString();
		} else if (bigContent != null
				&& !TextUtils.isEmpty(bigContent.getBody())) {
			this.notificationBodyText = bigContent.getBody().toString();
		}

		// A non-empty title is required for content, so a body alone is not enough. A missing body
		// is set to "" and never left null.
		if (!TextUtils.isEmpty(this.notificationTitleText)) {
			this.hasContent = true;
			if (TextUtils.isEmpty(this.notificationBodyText)) {
				this.notificationBodyText = "";
			}
			// Pick smallIcon and count from small content view first.
			if (smallNotificationViewParser != null) {
				this.smallIcon = smallNotificationViewParser.getSmallIcon();
				// The small view's values overwrite anything set earlier, including a null icon or
				// a zero count.
				this.count = smallNotificationViewParser.getCount();
			}
			// If we did not get count info from small view, check if the big
			// content has it
			if (this.count == 0 && bigNotificationViewParser != null) {
				// A count of 0 from the small view is taken to mean no count, so the big view is
				// asked instead.
				this.count = bigNotificationViewParser.getCount();
			}

			// If we did not get small icon info from small view, check if the
			// big content view has it.
			if (this.smallIcon == null && bigNotificationViewParser != null) {
				this.smallIcon = bigNotificationViewParser.getSmallIcon();
			}

			// Registered in both branches with the hasContent result, so every parsed notification
			// is recorded whether or not content was found.
			NotificationsDataSharing.instance().addNotification(
					getNotificationPackage(), true, getNotificationId());
		} else {
			this.hasContent = false;
			NotificationsDataSharing.instance().addNotification(
					getNotificationPackage(), false, getNotificationId());
			logger.d(
					"GenericNotification.getContent(): failed parse any notification content for"
							+ " [%s] IT PROBABLY USES A CUSTOM NOTIFICATION VIEW THAT WILL NEED MANUAL PARSING",
					getNotificationPackage());
		}
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("GenericNotification{");
		sb.append("smallContent=").append(smallContent);
		sb.append('}');
		return sb.toString();
	}
}
