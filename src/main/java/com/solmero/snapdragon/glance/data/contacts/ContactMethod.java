package com.solmero.snapdragon.glance.data.contacts;

/**
 * How a contact is reached. Stored by name.
 */
public enum ContactMethod {
  PHONE, SMS
}
