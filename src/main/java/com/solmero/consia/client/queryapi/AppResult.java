package com.solmero.consia.client.queryapi;

/**
 * One predicted app: its package name, whether it is launchable, and its score.
 */
public class AppResult {
  private String packageName;
  private boolean launchable;
  private double score;

  public AppResult(String packageName, boolean launchable, double score) {
    this.packageName = packageName;
    this.launchable = launchable;
    this.score = score;
  }

  public String getPackageName() {
    return packageName;
  }

  public double getScore() {
    return score;
  }
}
