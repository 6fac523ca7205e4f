/*
 * A status panel fragment that shows battery level and charge state, estimated battery time
 * remaining (BLR), Wi-Fi and mobile signal, Bluetooth state and ringer mode. onCreate fetches the
 * system services, onViewCreated binds the views and builds the phone-state listener, and onResume
 * registers the receivers and the listener and then refreshes Bluetooth, connectivity, BLR and
 * ringer state once; onPause unregisters that same set. Each receiver leads to an update method
 * that reads system state into fields and redraws the matching view, most of them guarded by
 * isAdded(). Connectivity flags are static so that the static listener and helpers can read them.
 * BLR comes from preference-cached values, or from a background task that stores a fresh value and
 * then calls updateBLR again.
 */
package com.solmero.snapdragon.glance.ui.fragments.status;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.solmero.consia.app.common.SnapdragonSystemUtils;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.GlanceApplication;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.data.predict.PredictApi;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.util.NetworkUtil;
import com.solmero.snapdragon.glance.util.PackageToolBox;
import com.solmero.snapdragon.glance.util.Util;

import java.lang.ref.WeakReference;
import java.util.List;

public class StatusFragment extends Fragment {
  private static final Logger logger = GlanceLoggerFactory.getLogger();

  /**
   * Percentage from 0 to 100, computed in updateBatteryLevel and reused by updateBatteryState when
   * it picks the icon level.
   */
  private int batteryLevel;
  private boolean charging;
  /**
   * Set by the battery receiver from EXTRA_PLUGGED; it is true only for AC or USB.
   */
  public boolean pluggedIn;
  /**
   * Shared with the phone-state listener, which feeds it cell signal percentages and reads back an
   * image level. The 5000 is passed through as it stands.
   */
  private SignalStrengthBuffer cellSignalStrengthBuffer = new SignalStrengthBuffer(5000);

  // Broadcast action telling that a new BLR from SBG is available.
  public static final String BLR_UPDATED_FROM_SBG = "com.solmero.snapdragon.glance.BLR_UPDATED_FROM_SBG";

  private AudioManager audioManager;

  private ConnectivityManager connectivityManager;

  private BluetoothAdapter bluetoothAdapter;

  private WifiManager wifiManager;

  private TelephonyManager telephonyManager;
  private PhoneStateListener phoneStateListener;

  private TextView batteryLevelView;
  private TextView batteryLevelRemaining;
  private ImageView batteryStateIcon;
  private ImageView wifiSignalLevel;
  private ImageView mobileNetworkSignalLevel;
  private TextView mobileNetworkTypeTxtView;
  private ImageView bluetoothStateIcon;
  private ImageView ringerStateIcon;

  /**
   * A null value means the last getConnectivityStates pass found no Wi-Fi connection. It controls
   * whether the Wi-Fi icon is visible and sets the mobile icon's level. Because it is static, its
   * value outlives the fragment instance.
   */
  private static String wifiSSID;

  /**
   * These flags are static so that the static helpers and SafePhoneStateListener can read them.
   * They keep their last values until the next getConnectivityStates pass.
   */
  private static boolean mobileAvailable;
  private static boolean roaming;
  private static boolean mobileDataConnected;
  /**
   * The listener gets a copy of this value once, at construction in onViewCreated, so later writes
   * in getMobileNetworkInfo do not reach that copy.
   */
  private int mobileNetworkType;
  private static String mobileTypeStr;

  private boolean airplaneMode;

  /**
   * Added to batteryLevel so that charging levels (1000 to 1100) stay apart from plain battery
   * levels (0 to 100). For example, charging at 42 percent gives level 1042.
   */
  private static final int CHARGING = 1000;

  public static StatusFragment newInstance() {
    return new StatusFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The connectivity, telephony and audio managers come from the host activity, so this needs
    // the fragment to be attached. The Wi-Fi manager comes from the application context instead.
    connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    wifiManager = (WifiManager) GlanceApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
    telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
    // This is null on devices without Bluetooth, which updateBlueToothState checks for.
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Passing a null parent means no parent applies the layout parameters declared on the XML
    // root.
    return inflater.inflate(R.layout.status_fragment, null);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    batteryLevelView = (TextView) view.findViewById(R.id.battery_level);
    batteryLevelRemaining = (TextView) view.findViewById(R.id.battery_time_remaining);
    batteryStateIcon = (ImageView) view.findViewById(R.id.battery_state_ico);
    bluetoothStateIcon = (ImageView) view.findViewById(R.id.bluetooth_state_ico);
    wifiSignalLevel = (ImageView) view.findViewById(R.id.wifi_signal_level);
    mobileNetworkTypeTxtView = (TextView) view.findViewById(R.id.mobile_network_type);
    mobileNetworkSignalLevel = (ImageView) view.findViewById(R.id.mobile_network_signal_level);
    ringerStateIcon = (ImageView) view.findViewById(R.id.ringer_state_ico);

    // Devices with no phone radio hide the whole mobile section. The listener is still created and
    // is registered in onResume.
    if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      // this is a tablet and it can't do all the mobile network shit
      View mobileNetworkContainerHide = view.findViewById(R.id.mobile_network_container);
      mobileNetworkContainerHide.setVisibility(View.GONE);
    }

    // The listener holds the views and the shared buffer directly and the fragment only weakly. A
    // new listener is built every time the view is created.
    phoneStateListener = new SafePhoneStateListener(this, mobileNetworkType, cellSignalStrengthBuffer,
            mobileNetworkSignalLevel, mobileNetworkTypeTxtView);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Each receiver registered in onResume must be unregistered here, because unregistering a
    // receiver that is not registered throws IllegalArgumentException. The two lists must stay in
    // step.
    getActivity().unregisterReceiver(batteryStatusReceiver);
    getActivity().unregisterReceiver(connectivityChangeReceiver);
    getActivity().unregisterReceiver(bluetoothConnectivityReceiver);
    getActivity().unregisterReceiver(ringerStateReceiver);
    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    getActivity().unregisterReceiver(wifiReceiver);
    getActivity().unregisterReceiver(blrReceiver);
  }

  @Override
  public void onResume() {
    super.onResume();
    // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current battery
    // state at once. That is why the refresh calls at the end of onResume leave battery out.
    getActivity().registerReceiver(batteryStatusReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    IntentFilter connectivityIntentFilter = new IntentFilter();
    connectivityIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    // Airplane-mode changes go to the connectivity receiver because getConnectivityStates reads
    // airplane mode as well.
    connectivityIntentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
    getActivity().registerReceiver(connectivityChangeReceiver, connectivityIntentFilter);

    IntentFilter bluetoothIntentFilter = new IntentFilter();
    bluetoothIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
    bluetoothIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    getActivity().registerReceiver(bluetoothConnectivityReceiver, bluetoothIntentFilter);

    getActivity().registerReceiver(ringerStateReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));

    // Without a phone radio, only data-connection changes are requested and signal-strength
    // callbacks are skipped.
    if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      // no mobile connection
      telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    } else {
      int phoneStateEvents = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;
      telephonyManager.listen(phoneStateListener, phoneStateEvents);
    }

    // The Wi-Fi icon's level changes only on RSSI broadcasts; the connectivity pass only shows or
    // hides it.
    getActivity().registerReceiver(wifiReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));

    IntentFilter blrIntentFilter = new IntentFilter(BLR_UPDATED_FROM_SBG);
    getActivity().registerReceiver(blrReceiver, blrIntentFilter);

    // These broadcasts are not sticky, so the current state is drawn once here. Connectivity runs
    // before BLR and ringer, but none of them depends on another.
    updateBlueToothState();
    updateConnectivityStatus();
    updateBLR();
    updateRingerState();
  }

  /**
   * The order is: a fresh value from Sidebar Glance, then a fresh value cached from Glance's
   * consia, then a background computation. A value is fresh while its age is below
   * BLR_UPDATE_INTERVAL. For example, with a threshold of 600000 and an update 200000 ms ago, it
   * is used and expires in 400000 ms. If the preference is missing, the default interval applies.
   */
  private void updateBLR() {
    if (isAdded()) {
      // Blank out the battery time remaining until we have it.
      batteryLevelRemaining.setText(null);

      // One timestamp serves both freshness checks, so the logged expiry times agree with each
      // other.
      long nowMillis = System.currentTimeMillis();
      long staleThresholdMillis = SystemPreferences.get().getLong(SystemPreferences.BLR_UPDATE_INTERVAL,
          GlanceApplication.Constants.BLR_UPDATE_INTERVAL_DEFAULT);

      // To show battery level remaining (BLR), we first try to get the value from Sidebar Glance, if it exists.
      // If it's not available, or if it's currently too old, we try to get BLR generated via Glance's consia library.
      // In the final case, we wait for the latest possible value from Sidebar Glance and
      // then we generate the value via Glance's consia and display that.

      long blrFromSbgLastUpdateTime = SystemPreferences.get().getBlrFromSbgLastUpdateTime();
      long diff = nowMillis - blrFromSbgLastUpdateTime;
      // The comparison is strict, so an age exactly equal to the threshold counts as stale.
      if (diff < staleThresholdMillis) {
        logger.d("StatusFragment.updateBLR(): using recent BLR received from SBG. Expires in %s millis.",
                (blrFromSbgLastUpdateTime + staleThresholdMillis) - nowMillis);

        long blr = SystemPreferences.get().getBlrFromSbg();
        setBLRString(blr);
      } else {
        long blrFromGlanceLastUpdateTime = SystemPreferences.get().getBlrFromGlanceLastUpdateTime();
        diff = nowMillis - blrFromGlanceLastUpdateTime;
        if (diff < staleThresholdMillis) {
          logger.d("StatusFragment.updateBLR(): using recent BLR generated from Glance's consia. Expires in %s millis.",
              (blrFromGlanceLastUpdateTime + staleThresholdMillis) - nowMillis);

          long blr = SystemPreferences.get().getBlrFromGlance();
          setBLRString(blr);
        } else {
          // If Sidebar Glance is installed, wait 1s 500ms for a possible broadcast from it,
          // then generate the value via consia.
          boolean waitForPossibleSbgBroadcast = PackageToolBox.get().packageExists(PackageToolBox.Packages.SBG);
          logger.d("StatusFragment.updateBLR(): get BLR from Glance's consia. waitForPossibleSbgBroadcast:" + waitForPossibleSbgBroadcast);
          // THREAD_POOL_EXECUTOR lets the task, which may sleep for 1.5 s, run in parallel instead
          // of queuing on AsyncTask's serial default executor. On success its onPostExecute calls
          // updateBLR again, which then finds the freshly stored Glance value.
          new GetBLRTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, waitForPossibleSbgBroadcast);
        }
      }
    }
  }

  /**
   * A value of zero or less blanks the text. For example, 10,020,000 ms is 2 hours with a
   * remainder of 2,820,000 ms, which gives 47 minutes; those minutes are then passed to
   * roundDownToNearest with a step of 10.
   */
  private void setBLRString(long thisBlr) {
    if (thisBlr <= 0) {
      batteryLevelRemaining.setText(null);
    } else {
      // convert ms into hours and minutes
      int hours = (int) (thisBlr / GlanceApplication.Constants.ONE_HR_MILLIS);

      int minutesRemainderMillis = (int) (thisBlr - hours * GlanceApplication.Constants.ONE_HR_MILLIS);
      int minutes = (int) (minutesRemainderMillis / GlanceApplication.Constants.ONE_MIN_MILLIS);
      int roundedMinutes = SnapdragonSystemUtils.roundDownToNearest(minutes, 10);

      // threshold above which a (tilde) ceiling is shown
      int ceilingValue = getResources().getInteger(R.integer.battery_life_remaining_ceiling_value);
      // Suppose the ceiling value were 24. Then 25 h 0 min and 24 h 10 min show the ceiling text,
      // while 24 h 0 min still shows the exact hours and minutes.
      if (hours >= ceilingValue &&
              !(hours == ceilingValue && roundedMinutes == 0)) {
        // if the battery life is more than X hours and 0 minutes, show the ceiling
        int ceilingShow = getResources().getInteger(R.integer.battery_life_remaining_ceiling_show);
        batteryLevelRemaining.setText(getString(R.string.status_battery_time_remaining_ceiling, ceilingShow));
      } else {
        // otherwise show approximate battery life
        batteryLevelRemaining.setText(getString(R.string.status_battery_time_remaining, hours, roundedMinutes));
      }
    }
  }

  /**
   * The receiver passes -1 when an extra is missing. Integer division truncates, so level 199 of
   * scale 200 gives 99 percent, not 100.
   */
  private void updateBatteryLevel(int currentLevel, int maxLevel) {
    if (isAdded()) {
      if (currentLevel != -1 && maxLevel != -1) {
        batteryLevel = currentLevel * 100 / maxLevel;

        String levelPercentage = getString(R.string.percentage_level, String.valueOf(batteryLevel));
        batteryLevelView.setText(getString(R.string.status_battery_level, levelPercentage));

        // This is the level without any charging offset; the receiver calls updateBatteryState
        // right after to apply the offset.
        batteryStateIcon.setImageLevel(batteryLevel);
      } else {
        batteryLevelView.setText(null);
        logger.d("StatusFragment.updateBatteryLevel(): level = %d, maxLevel = %d Not showing", currentLevel, maxLevel);
      }
    }
  }

  private void updateBlueToothState() {
    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
      bluetoothStateIcon.setVisibility(View.VISIBLE);
      // Only the headset, A2DP and health profiles count as connected; devices on other profiles
      // leave the plain "on" icon.
      boolean connected = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
              || bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
              || bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH) == BluetoothProfile.STATE_CONNECTED;
      bluetoothStateIcon.setImageResource(connected ? R.drawable.bluetooth_connected : R.drawable.bluetooth_on);
    } else {
      bluetoothStateIcon.setVisibility(View.GONE);
    }
  }

  /**
   * There are three cases: plugged in and charging shows CHARGING plus the level; neither shows
   * the level alone; charging while not on AC or USB (wireless falls to the default case) shows
   * bare CHARGING. Plugged in but not charging leaves the level that updateBatteryLevel set.
   */
  private void updateBatteryState() {
    if (isAdded()) {
      if (pluggedIn && charging) {
        batteryStateIcon.setImageLevel(CHARGING + batteryLevel);
      } else if (!pluggedIn && !charging) {
        batteryStateIcon.setImageLevel(batteryLevel);
      } else if (charging) {
        batteryStateIcon.setImageLevel(CHARGING);
      }
    }
  }

  /**
   * Silent and vibrate each show their own icon, and any other mode hides it.
   */
  private void updateRingerState() {
    if (isAdded()) {
      int ringerMode = audioManager.getRingerMode();

      if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
        ringerStateIcon.setVisibility(View.VISIBLE);
        ringerStateIcon.setImageResource(R.drawable.volume_muted);
      } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
        ringerStateIcon.setVisibility(View.VISIBLE);
        ringerStateIcon.setImageResource(R.drawable.vibrate);
      } else {
        ringerStateIcon.setVisibility(View.GONE);
      }
    }
  }

  private final BroadcastReceiver batteryStatusReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The icon is made visible on every broadcast before the action is checked. This receiver
      // does not check isAdded itself; the update methods it calls do.
      batteryStateIcon.setVisibility(View.VISIBLE);
      if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {

        // With no extras the level is not updated. The plug and status reads below then get -1,
        // which falls to the default cases and sets both flags false.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
          int level = bundle.getInt(BatteryManager.EXTRA_LEVEL, -1);
          int maxLevel = bundle.getInt(BatteryManager.EXTRA_SCALE, -1);
          updateBatteryLevel(level, maxLevel);
        }
      }
      switch (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
        case BatteryManager.BATTERY_PLUGGED_AC:
        case BatteryManager.BATTERY_PLUGGED_USB:
          pluggedIn = true;
          break;
        default:
          pluggedIn = false;
      }

      switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
        case BatteryManager.BATTERY_STATUS_CHARGING:
          charging = true;
          break;
        default:
          charging = false;
          break;
      }
      updateBatteryState();
    }
  };

  private final BroadcastReceiver bluetoothConnectivityReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (isAdded()) {
        String action = intent.getAction();
        // ACL broadcasts switch the icon for any device, whatever its profile, unlike the profile
        // check in updateBlueToothState.
        bluetoothStateIcon.setVisibility(View.VISIBLE);
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
          bluetoothStateIcon.setImageResource(R.drawable.bluetooth_connected);
        }

        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
          bluetoothStateIcon.setImageResource(R.drawable.bluetooth_on);
        }
      }
    }
  };

  private final BroadcastReceiver connectivityChangeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Both connectivity and airplane-mode broadcasts trigger a full recompute and redraw.
      updateConnectivityStatus();
    }
  };

  /**
   * The Wi-Fi icon is only shown or hidden here; its bar level comes from wifiReceiver. The mobile
   * icon shows the airplane image, or the cell image with level 1 when Wi-Fi is connected and 0
   * otherwise, or the empty image. A roaming label replaces the network type.
   */
  private void updateConnectivityStatus() {
    if (isAdded()) {
      getConnectivityStates();
      if (wifiSSID == null) {
        wifiSignalLevel.setVisibility(View.GONE);
      } else {
        wifiSignalLevel.setVisibility(View.VISIBLE);
      }

      if (airplaneMode) {
        mobileNetworkTypeTxtView.setText("");
        mobileNetworkSignalLevel.setImageResource(R.drawable.airplane_mode_on);
      } else if (mobileAvailable) {
        mobileNetworkSignalLevel.setImageResource(R.drawable.cell_ll);
        setMobileSignalLevelFromWifi(mobileNetworkSignalLevel);
        String netType = getMobileTypeStr();
        mobileNetworkTypeTxtView.setText(roaming ? getString(R.string.status_network_roaming) : netType);
      } else {
        mobileNetworkTypeTxtView.setText("");
        mobileNetworkSignalLevel.setImageResource(R.drawable.network_empty);
      }
    }
  }

  /**
   * The short type is shown only while mobile data is connected and a non-empty type string was
   * recorded; otherwise the text is empty.
   */
  private static String getMobileTypeStr() {
    if (!Strings.isNullOrEmpty(mobileTypeStr) && mobileDataConnected) {
      return mobileTypeStr;
    } else {
      return "";
    }
  }

  /**
   * Used by the listener, this repeats the mobile branch of updateConnectivityStatus from the
   * static flags of the last pass, without re-reading state and without the airplane case.
   */
  private static void updateMobileConnectivityStatus(Fragment fragment, ImageView mobileNetworkSignalLevel,
                                                     TextView mobileNetworkTypeTxtView) {
    if (mobileAvailable) {
      mobileNetworkSignalLevel.setImageResource(R.drawable.cell_ll);
      setMobileSignalLevelFromWifi(mobileNetworkSignalLevel);
      String mobileText = getMobileTypeStr();
      mobileNetworkTypeTxtView.setText(roaming ? fragment.getString(R.string.status_network_roaming) : mobileText);
    } else {
      mobileNetworkTypeTxtView.setText("");
      mobileNetworkSignalLevel.setImageResource(R.drawable.network_empty);
    }
  }

  /**
   * Sets level 1 when a Wi-Fi SSID is known and 0 otherwise; later signal-strength callbacks
   * overwrite it with the buffered level.
   */
  private static void setMobileSignalLevelFromWifi(ImageView mobileNetworkSignalLevel) {
    if (wifiSSID != null) {
      mobileNetworkSignalLevel.setImageLevel(1);
    } else {
      mobileNetworkSignalLevel.setImageLevel(0);
    }
  }

  private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (isAdded()) {
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
          // Looks for the scan result whose BSSID matches the current connection and stops at the
          // first one that draws. If none matches, the icon is left as it was.
          List<ScanResult> scanResults = wifiManager.getScanResults();

          for (ScanResult result : scanResults) {
            if (result.BSSID.equals(wifiManager.getConnectionInfo().getBSSID())) {
              if (showWifiIcon(result)) {
                break;
              }
            }
          }
        } else {
          logger.d("Wifi receiver action disabled, set level 0");
          wifiSignalLevel.setImageLevel(0);
        }
      }
    }

    private boolean showWifiIcon(ScanResult activeAP) {
      // An access point with no level reading draws nothing. The RSSI maps to 0..100 percent.
      if (activeAP != null && activeAP.level != 0) {
        // The bars come from the connection's RSSI; the scan result's level only acts as a gate.
        // With 101 levels, calculateSignalLevel returns 0 to 100.
        int apSignalLevel = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 101);

        int imageLevel = getSignalStrength(apSignalLevel);

        logger.v("StatusFragment: wifi signal level (bars) %s", imageLevel);

        wifiSignalLevel.setVisibility(View.VISIBLE);
        wifiSignalLevel.setImageLevel(imageLevel);
        return true;
      }
      return false;
    }

    // Maps a percentage to bars: 80 gives 3, 50 gives 2, 24 gives 0, and only 100 gives 4.
    private int getSignalStrength(int percentage) {
      int imageLevel;
      if (percentage >= 100) {
        imageLevel = 4; // 4 bars (full)
      } else if (percentage >= 75) {
        imageLevel = 3; // 3 bars
      } else if (percentage >= 50) {
        imageLevel = 2; // 2 bars
      } else if (percentage >= 25) {
        imageLevel = 1; // 1 bar
      } else {
        imageLevel = 0; // 0 bars
      }
      return imageLevel;
    }
  };

  /**
   * Holds the fragment only through a weak reference so the listener does not keep it alive.
   */
  private static class SafePhoneStateListener extends PhoneStateListener {
    /**
     * Only the fragment is held weakly; the views and the buffer are strong references.
     */
    private final WeakReference<Fragment> weakFragment;
    private int mobileNetworkType;
    private SignalStrengthBuffer cellSignalStrengthBuffer;
    private ImageView mobileNetworkSignalLevel;
    private TextView mobileNetworkTypeTxtView;

    public SafePhoneStateListener(Fragment fragment, int mobileNetworkType,
                                  SignalStrengthBuffer cellSignalStrengthBuffer,
                                  ImageView mobileNetworkSignalLevel, TextView mobileNetworkTypeTxtView) {
      weakFragment = new WeakReference<>(fragment);
      this.mobileNetworkType = mobileNetworkType;
      this.cellSignalStrengthBuffer = cellSignalStrengthBuffer;
      this.mobileNetworkSignalLevel = mobileNetworkSignalLevel;
      this.mobileNetworkTypeTxtView = mobileNetworkTypeTxtView;
    }

    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
      // Compares against the type copied at construction; when the types are equal, no redraw
      // happens.
      if (networkType != mobileNetworkType) {
        StatusFragment.updateMobileConnectivityStatus(weakFragment.get(), mobileNetworkSignalLevel, mobileNetworkTypeTxtView);
      }
      super.onDataConnectionStateChanged(state, networkType);
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength strength) {
      Fragment fragment = weakFragment.get();
      // Proceeds when the fragment is gone or still attached, and skips only a fragment that
      // exists but is detached. The super call is also skipped in that case.
      if ((fragment == null) || (fragment.isAdded())) {
        int percentage = NetworkUtil.getMobileSignalLevel(strength);
        cellSignalStrengthBuffer.signalStrengthChanged(percentage);
        int imageLevel = cellSignalStrengthBuffer.getSignalStrength();
        logger.v("StatusFragment: cell signal level (bars) %s", imageLevel);

        // The buffered level is drawn only while the static mobileAvailable flag is set, so
        // airplane mode and no-mobile states keep their images.
        if (StatusFragment.mobileAvailable) {
          mobileNetworkSignalLevel.setImageLevel(imageLevel);
        }
        super.onSignalStrengthsChanged(strength);
      }
    }
  }

  private final BroadcastReceiver ringerStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
        updateRingerState();
      }
    }
  };

  private final BroadcastReceiver blrReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Re-runs the whole BLR selection, so a freshly stored SBG value is picked up if its
      // preference timestamp is within the threshold.
      updateBLR();
    }
  };

  /**
   * All flags are reset first, so anything not found in this pass reads as off or absent. In
   * airplane mode the mobile fields are not re-read, and mobile counts as unavailable.
   */
  private void getConnectivityStates() {
    // Everything is reset first, so anything this pass does not find reads as off or absent.
    airplaneMode = false;
    wifiSSID = null;
    mobileDataConnected = false;

    NetworkInfo network = connectivityManager.getActiveNetworkInfo();

    //check if airplane mode is there
    if (this.getActivity() != null && Util.isAirplaneModeOn(this.getActivity())) {
      airplaneMode = true;
      // Only availability is cleared here; the roaming flag and the type string keep their last
      // values.
      mobileAvailable = false;
      if (network != null && (network.isConnectedOrConnecting())) {
        if (network.getType() == ConnectivityManager.TYPE_WIFI) {
          //airplane mode doesn't mean wifi is off
          getWifiNetworkInfo();
        }
      }
    } else {
      //get wifi and mobile network info
      NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      logger.d("Wifi network connected " + wifi.isConnected());
      if (wifi.isConnected()) {
        getWifiNetworkInfo();
      }

      NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      if (mobile != null && mobile.isConnected()) {
        mobileDataConnected = true;
      }
      // Called even when mobile is null, because getMobileNetworkInfo handles that case itself.
      getMobileNetworkInfo(mobile);
    }
  }

  private void getMobileNetworkInfo(NetworkInfo mobile) {
    //mobile is usable if the device has a mobile network and it is available or the SIM is ready
    if (mobile == null || (!mobile.isAvailable() && telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY)) {
      mobileAvailable = false;
    } else {
      mobileAvailable = true;
      mobileNetworkType = telephonyManager.getNetworkType();
      mobileTypeStr = NetworkUtil.getNetworkTypeShort(mobileNetworkType);
      roaming = telephonyManager.isNetworkRoaming();
    }
  }

  private void getWifiNetworkInfo() {
    WifiInfo info = wifiManager.getConnectionInfo();
    if (info != null) {
      // From API 17 onward getSSID returns UTF-8 names wrapped in quotes, so the quotes are
      // stripped. Names without quotes are left as they are.
      wifiSSID = info.getSSID();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        if (wifiSSID.startsWith("\"") && wifiSSID.endsWith("\"")) {
          wifiSSID = wifiSSID.substring(1, wifiSSID.length() - 1);
        }
      }
    }
  }

  /**
   * With a true parameter the task first waits 1500 ms. It then connects, queries, stores the
   * value and its timestamp, and disconnects in finally. onPostExecute re-runs updateBLR only on
   * success while still attached, so a failure leaves the text blank.
   */
  private final class GetBLRTask extends AsyncTask<Boolean, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Boolean... params) {
      Thread.currentThread().setName("StatusFragment.GetBLRTask");

      boolean success = false;

      PredictApi predictApi = null;
      try {
        // An empty or false parameter skips the wait.
        if (params.length > 0 && params[0]) {
          // It's likely we're going to get a message from Sidebar Glance.
          // Don't try to generate BLR via Glance consia immediately, wait a bit to see if SBG sends one over.
          Thread.sleep(1500);
        }

        predictApi = PredictApi.connect(getActivity());
        long blr = predictApi.getBatteryTimeRemaining(0);
        SystemPreferences.get().putBlrFromGlance(blr);
        // The timestamp is written after the value so that updateBLR's freshness check in
        // onPostExecute finds both.
        SystemPreferences.get().putBlrFromGlanceLastUpdateTime(System.currentTimeMillis());
        success = true;
      } catch (Exception e) {
        logger.e("StatusFragment.GetBLRTask(): Error getting battery level remaining", e);
        success = false;
      } finally {
        // Disconnect runs even when connecting succeeded but the query or the preference writes
        // threw.
        if (predictApi != null) { predictApi.disconnect(); }
      }

      return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
      // The fragment may have been detached during the background work, so isAdded is checked
      // before touching views.
      if (isAdded() && success) {
        updateBLR();
      }
    }
  }
}
