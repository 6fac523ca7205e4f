package com.solmero.consia.client.utils;

/**
 * Brings phone numbers from the phone's logs to one form, so the same number always compares
 * equal.
 */
public class PhoneNumberTool {

  /**
   * Keeps the digits and a leading +; a leading 00 becomes +. For example "00 44 (20) 7946-0018"
   * gives "+442079460018". A number without a country prefix keeps its national digits.
   *
   * @param raw a number as the log stores it
   * @return the number, or null for no number: null, empty, or a private, unknown or payphone
   *     number (stored as -1, -2 or -3)
   */
  public String getInternationalNumber(String raw) {
    if (raw == null || raw.startsWith("-")) {
      return null;
    }
    String digits = raw.replaceAll("[^0-9]", "");
    if (digits.isEmpty()) {
      return null;
    }
    if (raw.trim().startsWith("+")) {
      return "+" + digits;
    }
    return digits.startsWith("00") ? "+" + digits.substring(2) : digits;
  }
}
