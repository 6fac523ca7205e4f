/*
 * Holds the app's custom permission name as a constant.
 */
package com.solmero.snapdragon.glance;

public final class Manifest {
  public static final class permission {
    public static final String GLANCE = "com.solmero.snapdragon.glance.GLANCE";
  }
}
