package com.solmero.consia.ml.classifiers;

/**
 * Constants shared by the classifiers.
 */
public final class ClassifierConstants {

  private ClassifierConstants() {
  }

  /**
   * What a model predicts. Two-class types label their classes "yes" and "no"; the other types
   * take their labels from the data (places, apps, contacts), and BATTERYDRAIN's are numbers.
   */
  public enum PredictionType {
    APP(2), PHONEON(2), PLACE(0), MOST_LIKELY_APPS(0), CONTACTS(0), PLACEMOVE(2), BATTERYCHARGE(2),
    BATTERYDRAIN(0), BATTERYCHARGEDURATION(2);

    /** 2 for the yes/no types; 0 where the number of classes depends on the data. */
    private final int classCount;

    PredictionType(int classCount) {
      this.classCount = classCount;
    }

    public int getClassCount() {
      return classCount;
    }

    public boolean isBinaryClassification() {
      return classCount == 2;
    }
  }
}
