package com.solmero.consia.ml.utils;

import com.solmero.consia.ml.data.ProbResults;

import java.util.Comparator;

/**
 * Orders results by probability, the highest first; equal probabilities by label, so the order
 * never depends on where the results came from.
 */
public class ProbabilityResultsComparator implements Comparator<ProbResults> {

  @Override
  public int compare(ProbResults lhs, ProbResults rhs) {
    int byProbability =
        Double.compare(rhs.getPredictionProbability(), lhs.getPredictionProbability());
    return byProbability != 0 ? byProbability
        : lhs.getMostLikelyClass().compareTo(rhs.getMostLikelyClass());
  }
}
