package com.solmero.consia.ml.data;

/**
 * A predicted class label and its probability (for regression, the predicted value as the label).
 */
public class ProbResults {
  private final String mostLikelyClass;
  private final double predictionProbability;

  public ProbResults(String mostLikelyClass, double predictionProbability) {
    this.mostLikelyClass = mostLikelyClass;
    this.predictionProbability = predictionProbability;
  }

  public String getMostLikelyClass() {
    return mostLikelyClass;
  }

  public double getPredictionProbability() {
    return predictionProbability;
  }

  @Override
  public String toString() {
    return mostLikelyClass + "=" + predictionProbability;
  }
}
