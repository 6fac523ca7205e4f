/*
 * Holds the string keys for framework and app properties, where each constant's value equals its
 * own name. The SuppressLint annotations silence the SD card path lint check on the three path
 * keys.
 */
package com.solmero.snapdragon.glance.data;

import android.annotation.SuppressLint;

/**
 * Framework & app constants.
 */
public interface PropertyConstants {

  String CONSIA_SERVICE_BIND_ACTION = "CONSIA_SERVICE_BIND_ACTION";

  String PROCESS_EVENT_SERVICE_ENABLED = "PROCESS_EVENT_SERVICE_ENABLED";

  String CALL_EVENT_SERVICE_ENABLED = "CALL_EVENT_SERVICE_ENABLED";

  String APP_CAPTURE_OLD_ENABLED = "APP_CAPTURE_OLD_ENABLED";

  @SuppressLint("SdCardPath")
  String CONSIA_DB_PATH = "CONSIA_DB_PATH";

  @SuppressLint("SdCardPath")
  String CONSIA_TEMP_PATH = "CONSIA_TEMP_PATH";

  String DEBUG_DIR = "DEBUG_DIR";

  @SuppressLint("SdCardPath")
  String ML_DATA_DIR_PATH = "ML_DATA_DIR_PATH";

}
