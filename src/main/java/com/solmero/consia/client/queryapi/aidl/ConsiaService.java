package com.solmero.consia.client.queryapi.aidl;

import com.solmero.consia.client.queryapi.AppResult;
import com.solmero.consia.client.queryapi.ContactResult;

import java.util.List;

/**
 * The engine's query interface: predicted apps and contacts, and the battery time remaining.
 */
public interface ConsiaService {

  /**
   * Version of this interface; clients refuse an engine older than the one they were built for.
   */
  int getApiVersion();

  /**
   * The apps most likely to be used now, most likely first; empty with too little history.
   */
  List<AppResult> getMostLikelyApps(int maxResults);

  /**
   * The contacts most likely to be reached now, most likely first, numbers in international
   * digits without '+'; empty with too little history.
   */
  List<ContactResult> getMostLikelyContacts(int maxResults);

  /**
   * Milliseconds until the battery is down to percent; 0 or less when unknown (too little history,
   * or charging).
   */
  long getBatteryTimeRemaining(int percent);
}
