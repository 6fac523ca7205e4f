/*
 * Static helpers for an Android app: they build intents for calling, texting, contacts, email and
 * sharing; read device, settings and package state; and assemble a diagnostics zip for feedback
 * email. The zip path runs through getStorageDirectory, then writes a JSON upload snapshot, a
 * logcat dump and a nested zip of crash files into that directory before packing them. Most
 * helpers catch their own exceptions, log them and return null, a default or a partial result
 * rather than throwing. Two values are cached statically: the logger and the app version string.
 */
package com.solmero.snapdragon.glance.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.solmero.common.clientapi.network.marshalling.json.JsonMarshaller;
import com.solmero.consia.client.property.impl.ConsiaSystemUpdateImpl;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.data.upload.DataUpload;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.network.messagebeans.GlanceDataUploadBean;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;

public class Util {

	private static final Logger logger = GlanceLoggerFactory.getLogger();

	private Util() {
		// This utility class doesn't have instances
	}

	/**
	 * Platform line separator; rawResourceAsString appends it after every line it reads.
	 */
	public static final String NEW_LINE = System.getProperty("line.separator");

	/**
	 * Infers soft navigation buttons purely from the absence of a hardware menu key, so a device
	 * with neither reports true.
	 */
	public static boolean hasSoftNavButtons(Context context) {
		return !ViewConfiguration.get(context).hasPermanentMenuKey();
	}
	public static Intent makeOpenNotificationAccessSettingIntent() {
        return new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
	}
	
	/**
	 * The secure setting holds colon-separated flattened component names, e.g.
	 * "com.a/.Svc:com.b/.Other". Only the package part is compared, so any listener service from
	 * this package counts as enabled. A null or empty setting means no listeners and returns
	 * false.
	 */
	public static boolean isNotificationAccessEnabled(Context context) {
	    String pkgName = context.getPackageName();
	    final String flat = Settings.Secure.getString(context.getContentResolver(),
	            "enabled_notification_listeners");
	    if (flat != null && !"".equals(flat)) {
	        final String[] names = flat.split(":");
	        for (int i = 0; i < names.length; i++) {
	            // Malformed entries unflatten to null and are skipped rather than failing the
	            // whole check.
	            final ComponentName cn = ComponentName.unflattenFromString(names[i]);
	            if (cn != null) {
	                if (cn.getPackageName().equals(pkgName)) {
	                    return true;
	                }
	            }
	        }
	    }
	    return false;
	}
	
	public static boolean isAirplaneModeOn(Context context) {
    	boolean result;
    	// Before API 17 the airplane flag lived in the System table and later in Global; both
    	// reads default to 0, so a missing value reads as off.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	result = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;            
        } else {
        	result = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
        }
    	return result;
	}	
	
	/**
	 * ACTION_CALL starts the call at once and needs the call permission, while ACTION_DIAL only
	 * opens the dialer. An empty or null number leaves the intent without data, giving an empty
	 * dialer.
	 */
	public static Intent makeCallIntent(String number, boolean autoDial){
		Intent intent;
        if (autoDial){
            intent = new Intent(Intent.ACTION_CALL);
        }else{
            intent = new Intent(Intent.ACTION_DIAL);
        }
        if (!TextUtils.isEmpty(number)){
        	intent.setData(Uri.parse("tel:"+ number));
        }
        return intent;
	}

	public static Intent makeSmsIntent(Context context, String number, String messageBody){
	    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		smsIntent.putExtra("sms_body", messageBody);
		// From KitKat on, only the default SMS app can send, so the intent is pinned to that
		// package when one is set; otherwise any matching app may handle it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String defaultSmsPkg = Telephony.Sms.getDefaultSmsPackage(context);
			if (defaultSmsPkg != null) {
				smsIntent.setPackage(defaultSmsPkg);
			}
		}
		return smsIntent;
	}
	
	public static Intent makeContactIntent(long contactId) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,String.valueOf(contactId)));
        return intent;
	}

	/**
	 * Every line, including the last, gets NEW_LINE appended, so "a\r\nb" comes back as "a\nb\n"
	 * on Android. Any failure, including a missing resource id, returns null instead of partial
	 * text.
	 */
	@Nullable
	public static String rawResourceAsString(Context ctx, int rawResId) {
		StringBuilder sb = new StringBuilder();
		InputStream ins = null;
		try {
			ins = ctx.getResources().openRawResource(rawResId);
			BufferedReader lineReader = new BufferedReader(new InputStreamReader(ins, Charset.forName("UTF-8")));
			String nextLine;
			while ((nextLine = lineReader.readLine()) != null) {
			  sb.append(nextLine).append(Util.NEW_LINE);
			}
		} catch (Exception e) {
			logger.e("Util.rawResourceAsString(): Error reading raw resources", e);
			return null;
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException ioe) {
				}
			}
		}
		return sb.toString();
	}

	/**
	 * A null body is treated as empty, and an empty body leaves EXTRA_TEXT unset. The chooser is
	 * titled with the subject; if no app can take the intent, a toast replaces the exception.
	 */
	public static void sendEmail(Context context, String to, String subject,
			String body) {
			
		if (body  == null) {
			body = "";
		}
		
		String noEmailClient = context.getString(R.string.no_email_client);
		
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (!"".equals(body)) {
			email.putExtra(Intent.EXTRA_TEXT, body);
		}

		try {
			context.startActivity(Intent.createChooser(email, subject));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(context, noEmailClient, Toast.LENGTH_SHORT).show();
		}

	}
	
	public static void sendEmailWithAttachments(Context context, String to, String subject,
			String body, File... attachments) {

		String noEmailClient = context.getString(R.string.no_email_client);

		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (body != null && !"".equals(body)) {
			emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		}

		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (File attachment : attachments) {
			uris.add(Uri.fromFile(attachment));
		}
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

		try {
			context.startActivity(Intent.createChooser(emailIntent, subject));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(context, noEmailClient, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Writes tech_data.json and logcat.log, plus ex_data.zip when crash files exist, into the
	 * storage directory, then packs them into tech_data.zip in the same place; the loose files
	 * remain on disk. Returns null only when the storage directory lookup throws. After that the
	 * zip path is returned even if a later step failed and the zip is incomplete.
	 */
	public static File generateEmailAttachment(Context context) {
		File file = null;

		ZipOutputStream zos = null;
		
		try {
			final File destDir = getStorageDirectory();
			file = new File(destDir, FILE_FEEDBACK_TECH_DATA_ZIP);

			zos = new ZipOutputStream(new FileOutputStream(file));

			final File jsonFile = getJsonFileAttachment(destDir, context);
			addZipEntry(zos, jsonFile, FILE_JSON_DATA);

			final File logcatFile = getLogcatFileAttachment(destDir);
			addZipEntry(zos, logcatFile, FILE_LOGCAT);

			final File uncaughtExceptionFiles = getUncaughtExceptionsFileAttachment(context, destDir);
			// Null means the crash directory could not be listed, so the entry is left out instead
			// of failing the whole archive.
			if (uncaughtExceptionFiles != null) {
				addZipEntry(zos, uncaughtExceptionFiles, FILE_UNCAUGHT_EXCEPTION_ZIP);
			}
		} catch (Exception e) {
			logger.e("Util.generateEmailAttachment: Problem generating zip attachment", e);
		} finally {
			if (zos != null) {
				try {
					zos.close();
				} catch (Exception e) {
				}
			}
		}
		
		return file;
	}

	/**
	 * The entry is closed after each copy so the next putNextEntry starts cleanly.
	 */
	private static void addZipEntry(ZipOutputStream zos, File fileToAdd, String zipEntryName) throws IOException {
		zos.putNextEntry(new ZipEntry(zipEntryName));
		com.google.common.io.Files.copy(fileToAdd, zos);
		zos.closeEntry();
	}
	/**
	 * Names used both for the files written to the storage directory and for the entries inside
	 * tech_data.zip.
	 */
	private static final String FILE_FEEDBACK_TECH_DATA_ZIP = "tech_data.zip";
	private static final String FILE_LOGCAT = "logcat.log";
	private static final String FILE_JSON_DATA = "tech_data.json";
	private static final String FILE_UNCAUGHT_EXCEPTION_ZIP = "ex_data.zip";
	
	/**
	 * Joins model, max CPU MHz, OS release and build display, e.g. "X1", "1800", "4.4", "ABC" give
	 * "X1-1800-4.4/ABC".
	 */
	public static String getDeviceId() {
		StringBuilder sb = new StringBuilder();
		sb.append(Build.MODEL)
			 .append("-")
			 .append(getMaxCpuFrequency())
			 .append("-")
			.append(Build.VERSION.RELEASE)
			 .append("/")
			.append(Build.DISPLAY);
		return sb.toString();
	}

	/**
	 * The sysfs file gives kHz, so 1800000 becomes "1800". The last non-empty line wins. If the
	 * file is unreadable or a line is not an integer, the value already set is kept, which is
	 * "unknown" if nothing parsed.
	 */
	private static String getMaxCpuFrequency() {
		BufferedReader reader = null;
		String freqStr = "unknown";
		try {
			reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.length() > 0) {
					freqStr = "" + Integer.parseInt(line) / 1000;
				}
			}
		} catch (Exception e) {
			logger.e("Util.getMaxCpuFrequency: error reading cpuinfo_max_freq file", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.e("Util.getMaxCpuFrequency: error closing buffered file reader", e);
				}
			}
		}
		return freqStr;
	}
	
	private static File getJsonFileAttachment(File destDir, Context context)
			throws IOException {
		File jsonFile = new File(destDir, FILE_JSON_DATA);

		final DataUpload dataUpload = new DataUpload();
		final long now = System.currentTimeMillis();
		// Pattern "Z" formats the current zone offset as an RFC 822 string such as "+0100".
		SimpleDateFormat sdf = new SimpleDateFormat("Z",Locale.getDefault());
		final String timezoneOffset = sdf.format(new Date());
		final String device = getDeviceId();
		// Builds the same bean used for data upload, timestamped now, and marshals it to JSON. The
		// writer is closed in finally so the file handle is released even if marshalling throws.
		final GlanceDataUploadBean dataUploadBean = dataUpload.getDataUploadBean(context, "", now,
				timezoneOffset, device);

		final JsonMarshaller marshaller = new JsonMarshaller();
		BufferedWriter writer = new BufferedWriter(new FileWriter(jsonFile));
		try {
			marshaller.writeResourceToString(dataUploadBean, writer);
			writer.flush();
		} finally {
			writer.close();
		}

		return jsonFile;
	}

	private static File getLogcatFileAttachment(File destDir)
			throws IOException {
		File logcatFile = new File(destDir, FILE_LOGCAT);

		final BufferedOutputStream fileOS = new BufferedOutputStream(
				new FileOutputStream(logcatFile));
		// "-d" makes logcat dump the current buffer and exit, so the copy reaches end of stream;
		// "-v time" prefixes each line with a timestamp.
		final String command = "logcat -v time -d";
		try {
			final Process proc = Runtime.getRuntime().exec(command);
			final InputStream logcat = proc.getInputStream();
			ByteStreams.copy(logcat, fileOS);
			Closeables.close(logcat, true);
			fileOS.flush();
		} finally {
			fileOS.close();
		}
		return logcatFile;
	}

	/**
	 * Zips every entry of the app's uncaughtexceptions directory into ex_data.zip under
	 * parentPath. It returns null when the directory cannot be listed, e.g. when it does not
	 * exist. An empty directory yields an empty zip. Errors are logged and whatever file was
	 * started is still returned.
	 */
	private static File getUncaughtExceptionsFileAttachment(Context context, File parentPath) throws IOException {
		ZipOutputStream zos = null;
		File uncaughtExceptionFiles = null;
		try {
			String estr = context.getFilesDir().getAbsolutePath() +"/uncaughtexceptions/";
			File efiles = new File(estr);
			String parent = efiles.getAbsolutePath();
			// The separator is added so the substring below removes the directory prefix fully,
			// leaving entry names like "crash1.txt" instead of "/crash1.txt".
			if (!parent.endsWith(File.separator)){
	        	parent += File.separator;
	        }
		
			File[] fileList = efiles.listFiles();
			if (fileList != null) {
				uncaughtExceptionFiles = new File(parentPath, FILE_UNCAUGHT_EXCEPTION_ZIP);
				zos = new ZipOutputStream(new FileOutputStream(uncaughtExceptionFiles));
				for (File fileToZip : fileList) {
					final String efileName = fileToZip.getAbsolutePath().substring(parent.length());

					zos.putNextEntry(new ZipEntry(efileName));
					com.google.common.io.Files.copy(fileToZip, zos);
					zos.closeEntry();
				}
			}
		} catch (Exception e) {
			logger.e("Util.getUncaughtExceptionsFileAttachment: Problem zipping files", e);
		} finally {
			if (zos != null) {
				try {
					zos.close();
				} catch (Exception e) {
				}
			}
		}
		
		return uncaughtExceptionFiles;
	}
	
	/**
	 * When running as the system uid, external storage is not used: the preference directory must
	 * be set or an IOException is thrown. Otherwise external storage is the default, and a
	 * non-empty preference overrides it. The directory is created when missing.
	 */
	public static File getStorageDirectory() throws IOException {
		File destDir = null;
		String dirPath = SystemPreferences.get().getGlanceDirectory();
		int uid = android.os.Process.myUid();
		if (uid == android.os.Process.SYSTEM_UID){
			if (dirPath == null || "".equals(dirPath)) {
				throw new IOException("Running as system user "+dirPath+" must be set");
			}
			destDir = new File(dirPath);
		} else {
			destDir = Environment.getExternalStorageDirectory();
			if (dirPath != null && dirPath.length() > 0 ) {
					// Allow to be overriden
				  destDir = new File(dirPath);
			}
		}
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		return destDir;
	}
	
	/**
	 * Below 100 the level is a percentage turned into an alpha-only ARGB color, e.g. 50 gives 128
	 * and 0x80000000, a negative int. At 100 or more maxLevel is returned unchanged.
	 */
	public static int makeTransparent(int maxLevel, int level) {
		if (level < 100) {
			// level is a percentage, scaled to the alpha byte
			int scaledLevel = level * 256 / 100;
			int alpha = scaledLevel << 24;
			return alpha;
		} else {
			return maxLevel;
		}
	}
		
	public static Drawable makeDefaultCallAppIcon(int iconSize) {
		Intent intent = new Intent(Intent.ACTION_DIAL);
		ResolveInfo ri = PackageToolBox.get().getDefaultAppResolveInfo(intent);
		return PackageToolBox.get().getFullResIcon(ri, iconSize);
	}
	/**
	 * Resolves the same SMS intent used for messaging, including the default-package pin, so the
	 * icon matches the app that would open.
	 */
	public static Drawable makeDefaultMsgAppIcon(Context context, int iconSize) {
		Intent intent = Util.makeSmsIntent(context, "123", "");
		ResolveInfo ri = PackageToolBox.get().getDefaultAppResolveInfo(intent);
		return PackageToolBox.get().getFullResIcon(ri, iconSize);
	}
	/**
	 * Returns null for a null URI, an unreadable stream or data BitmapFactory cannot decode; any
	 * exception is swallowed.
	 */
	public static Bitmap getContactPhotoBmp(Context activity, Uri photoUri) {
		Bitmap photoBmp = null;
		InputStream contactPhotoIs = null;
		if (photoUri != null){
			try {
				contactPhotoIs = activity.getContentResolver().openInputStream(photoUri);
				if (contactPhotoIs != null) {
					photoBmp = BitmapFactory.decodeStream(contactPhotoIs, null, null);
				}
			} catch (Exception e) {
			} finally {
				if (contactPhotoIs != null) {
					try {
						contactPhotoIs.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return photoBmp;
	}
	
	/**
	 * Creates the hidden LockPatternUtils class by reflection and calls isSecure. On any
	 * reflection or invocation failure it returns true.
	 */
	public static boolean isDeviceSecured(Context context) {
		try {
			final Class<?> lockPatternUtilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");
			final Constructor<?> constructor = lockPatternUtilsClass.getDeclaredConstructor(Context.class);
			Object lockPatternUtils = constructor.newInstance(context);

			final Method m = lockPatternUtilsClass.getDeclaredMethod("isSecure");
			return (Boolean) m.invoke(lockPatternUtils);
		} catch (Exception e) {
			logger.e("Util.isDeviceSecured(): failed to determine if screen lock enabled/disabled. defaulting to disabled", e);
			return true;
		}
	}

	/**
	 * Zero, including -0.0, returns 0. Otherwise multiplying by +infinity keeps only the sign,
	 * e.g. -2.5 gives -infinity and -1. NaN gives NaN, matches neither case and throws.
	 */
	public static int sign(double d) {
		if (d == 0D) {
			return 0;
		}
		final double infinity = d * Double.POSITIVE_INFINITY;
		if (infinity == Double.POSITIVE_INFINITY) {
			return 1;
		}
		if (infinity == Double.NEGATIVE_INFINITY) {
			return -1;
		}
		throw new IllegalArgumentException("cant determine sign");
	}
	
	/**
	 * Returns at most maxLength leading chars, e.g. ("hello", 3) gives "hel"; a null string or
	 * negative maxLength throws.
	 */
	public static String truncateString(String s, int maxLength) {
		int maxLen = Math.min(s.length(), maxLength);
		return s.substring(0, maxLen);
	}
	
	public static boolean isDebugOrVerboseEnabled() {
		return logger.getLevel() == Logger.Level.Debug || logger.getLevel() == Logger.Level.Verbose;  
	}

	/**
	 * Set on the first successful lookup; a failed lookup leaves it null so the next call tries
	 * again, and callers get "" meanwhile.
	 */
	static private String version;

	public static String getGlanceVersion(Context context){
		if (version == null) {
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				version = pi.versionName;
			} catch (Exception e) {
				logger.e("Util.getGlanceVersion: Error getting app version", e);
			}
		}
		return (version == null) ? "" : version;
	}
	
	/**
	 * Loads consia_settings.xml into the property and blacklist tables, then writes three user
	 * properties, including the install time taken at this call. Any failure is only logged. The
	 * database handle is released in finally whether or not the writes succeed.
	 */
	public static void bootStrapConsia(Context context) {
		ConsiaDatabase cdb = null;
		try {
			cdb = ConsiaDatabaseFactory.getInstance().getDb();
			logger.d("Bootstrap consia. Inserting props from consia_settings.xml");
			final ConsiaSystemUpdateImpl consiaSys = new ConsiaSystemUpdateImpl();
			consiaSys.parseSettingsFileAndSave(context, cdb.getPropertyDao(), cdb.getEventBlacklistDao());
			cdb.getPropertyDao().setUserValue("ML_QFF_VERSION", String.valueOf(10));
			cdb.getPropertyDao().setUserValue("APP_INSTALL_DATE", String.valueOf(System.currentTimeMillis()));
			cdb.getPropertyDao().setUserValue("APP_ON", Boolean.TRUE.toString());
		} catch (Exception e) {
			logger.e( "Util.bootStrapConsia(): Failed to bootstrap Consia.",  e);
		} finally {
			if (cdb != null) {
				cdb.release();
			}
		}
	}
	
	  /**
	   * Sends a plain-text share directly with no chooser; the message resource is formatted with
	   * the share URL from preferences.
	   */
	  public static void shareApp(Context context){
	     String shareURL = SystemPreferences.get().getShareURL();
	        Intent emailIntent = new Intent();
	        emailIntent.setAction(Intent.ACTION_SEND);
	        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_title));
	        emailIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_message, shareURL));
	        emailIntent.setType("text/plain");
	        context.startActivity(emailIntent);
	        
	    }

}
