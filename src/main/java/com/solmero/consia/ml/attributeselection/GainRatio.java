/*
 * Picks the attribute a tree node splits its records on. selectAttribute first counts the class
 * labels for each value of each attribute and keeps only attributes with at least two values. It
 * can then narrow these to a random subset. It computes the entropy of the labels, and for each
 * remaining attribute its information gain and split entropy. The attribute returned has the
 * highest gain ratio among those whose gain is positive and at least the average gain. When no
 * attribute qualifies, or there are no records, the result is -1.
 */
package com.solmero.consia.ml.attributeselection;

import com.solmero.consia.ml.data.DataRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * C4.5's choice: of the attributes whose information gain is at least the average gain, the one
 * with the highest gain ratio (gain divided by the entropy of the split itself). With a random
 * subset only numAttributesToConsider randomly chosen attributes are weighed at each node.
 */
public class GainRatio implements AttributeSelection {
  /**
   * This tolerance keeps rounding from excluding a gain equal to the average, and makes gains that
   * are practically zero count as no gain.
   */
  private static final double EPSILON = 1e-10;

  private final boolean randomSubset;
  private final int numAttributesToConsider;

  public GainRatio(boolean randomSubset, int numAttributesToConsider) {
    this.randomSubset = randomSubset;
    this.numAttributesToConsider = numAttributesToConsider;
  }

  @Override
  public int selectAttribute(List<DataRecord> records, int numAttributes, Random random) {
    // value -> class -> count, for each attribute that has more than one value here (an attribute
    // with a single value cannot split the records)
    List<Integer> candidates = new ArrayList<Integer>();
    Map<Integer, Map<String, Map<String, Integer>>> counts =
        new HashMap<Integer, Map<String, Map<String, Integer>>>();
    for (int attribute = 0; attribute < numAttributes; attribute++) {
      Map<String, Map<String, Integer>> byValue = new HashMap<String, Map<String, Integer>>();
      for (DataRecord record : records) {
        Map<String, Integer> byClass = byValue.get(record.getValue(attribute));
        if (byClass == null) {
          byClass = new HashMap<String, Integer>();
          byValue.put(record.getValue(attribute), byClass);
        }
        increment(byClass, record.getClassLabel());
      }
      // With a single value, every record would fall into one branch, so such an attribute is
      // never a candidate.
      if (byValue.size() > 1) {
        candidates.add(attribute);
        counts.put(attribute, byValue);
      }
    }
    if (randomSubset) {
      // The subset size is capped at the number of candidates. For example, 3 to consider out of 2
      // candidates weighs both.
      int size = Math.min(numAttributesToConsider, candidates.size());
      for (int i = 0; i < size; i++) {
        // A partial Fisher–Yates shuffle swaps position i with a random position from i to the
        // end, so the first size entries are a uniform sample. Because the Random is passed in,
        // the same seed picks the same attributes.
        Collections.swap(candidates, i, i + random.nextInt(candidates.size() - i));
      }
      candidates = candidates.subList(0, size);
    }

    Map<String, Integer> classCounts = new HashMap<String, Integer>();
    for (DataRecord record : records) {
      increment(classCounts, record.getClassLabel());
    }
    // Example: labels yes, yes, no, no give p = 0.5 twice, which is 1 bit.
    double classEntropy = entropy(classCounts.values(), records.size());
    double[] gains = new double[candidates.size()];
    double[] splitEntropies = new double[candidates.size()];
    double averageGain = 0;
    for (int i = 0; i < candidates.size(); i++) {
      double remainder = 0;
      List<Integer> valueSizes = new ArrayList<Integer>();
      for (Map<String, Integer> byClass : counts.get(candidates.get(i)).values()) {
        int valueSize = 0;
        for (int count : byClass.values()) {
          valueSize += count;
        }
        valueSizes.add(valueSize);
        // Each value's label entropy is weighted by its share of the records. Continuing the
        // example, an attribute whose value a holds yes, yes and whose value b holds no, no has a
        // remainder of 0, which gives a gain of 1 bit.
        remainder += (double) valueSize / records.size() * entropy(byClass.values(), valueSize);
      }
      gains[i] = classEntropy - remainder;
      splitEntropies[i] = entropy(valueSizes, records.size());
      // The average is taken over the candidates actually weighed, which is the random subset when
      // one is used.
      averageGain += gains[i] / candidates.size();
    }

    int best = -1;
    double bestRatio = 0;
    for (int i = 0; i < candidates.size(); i++) {
      // A candidate has at least two values, each with a count of at least 1, so the split entropy
      // is above 0 and the division is defined. In the example, the ratio is 1 / 1 = 1.
      double ratio = gains[i] / splitEntropies[i];
      // Because bestRatio starts at 0 and the comparison is strict, a tie keeps the earlier
      // candidate, and a ratio of 0 is never chosen.
      if (gains[i] > EPSILON && gains[i] >= averageGain - EPSILON && ratio > bestRatio) {
        best = candidates.get(i);
        bestRatio = ratio;
      }
    }
    return best;
  }

  private static void increment(Map<String, Integer> counts, String key) {
    Integer count = counts.get(key);
    counts.put(key, count == null ? 1 : count + 1);
  }

  /** In bits. */
  private static double entropy(Iterable<Integer> counts, int total) {
    double entropy = 0;
    for (int count : counts) {
      double p = (double) count / total;
      // The logarithm is converted to base 2. Counts come only from incremented map entries, so p
      // is never 0 and the log is defined.
      entropy -= p * Math.log(p) / Math.log(2);
    }
    return entropy;
  }
}
