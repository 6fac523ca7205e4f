package com.solmero.consia.ml.tree.builder;

import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.ml.attributeselection.AttributeSelection;
import com.solmero.consia.ml.classifiers.ClassifierConstants;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.tree.Tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Grows a decision tree top-down: a node splits its records by the value of the attribute the
 * searcher chooses, one child per value, until the records agree on their class, no split helps,
 * or the maximum depth is reached.
 */
public final class TreeBuilder {

  private TreeBuilder() {
  }

  /**
   * The most splits on any path from the root, from the property RF_MAX_TREE_DEPTH_&lt;type&gt;.
   */
  public static long getMaxTreeDepth(PropertyManager properties,
      ClassifierConstants.PredictionType predictionType) {
    return properties.getLongProperty("RF_MAX_TREE_DEPTH_" + predictionType.name());
  }

  /**
   * The searcher's random choices come from a generator seeded from the records, so the same
   * records always give the same tree and different bags make different choices.
   */
  public static Tree buildTree(DataRecords data, ClassifierConstants.PredictionType predictionType,
      AttributeSelection searcher, long maxTreeDepth) {
    long seed = data.getNumAttributes();
    for (DataRecord record : data.getRecords()) {
      seed = 31 * seed + record.getClassLabel().hashCode();
      for (int i = 0; i < data.getNumAttributes(); i++) {
        seed = 31 * seed + record.getValue(i).hashCode();
      }
    }
    return build(data.getRecords(), data.getNumAttributes(), searcher, new Random(seed),
        maxTreeDepth);
  }

  private static Tree build(List<DataRecord> records, int numAttributes,
      AttributeSelection searcher, Random random, long depthLeft) {
    Map<String, Short> classCounts = countClasses(records);
    int attribute = depthLeft > 0 && classCounts.size() > 1
        ? searcher.selectAttribute(records, numAttributes, random) : -1;
    if (attribute < 0) {
      return new Tree(classCounts);
    }
    Map<String, List<DataRecord>> byValue = new LinkedHashMap<String, List<DataRecord>>();
    for (DataRecord record : records) {
      List<DataRecord> withValue = byValue.get(record.getValue(attribute));
      if (withValue == null) {
        withValue = new ArrayList<DataRecord>();
        byValue.put(record.getValue(attribute), withValue);
      }
      withValue.add(record);
    }
    Map<String, Tree> children = new LinkedHashMap<String, Tree>();
    for (Map.Entry<String, List<DataRecord>> withValue : byValue.entrySet()) {
      children.put(withValue.getKey(),
          build(withValue.getValue(), numAttributes, searcher, random, depthLeft - 1));
    }
    return new Tree(attribute, classCounts, children);
  }

  /**
   * Counts above Short.MAX_VALUE are all scaled down in proportion, so they fit in a short.
   */
  private static Map<String, Short> countClasses(List<DataRecord> records) {
    Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
    int max = 0;
    for (DataRecord record : records) {
      Integer count = counts.get(record.getClassLabel());
      count = count == null ? 1 : count + 1;
      counts.put(record.getClassLabel(), count);
      max = Math.max(max, count);
    }
    double scale = Math.min(1.0, (double) Short.MAX_VALUE / max);
    Map<String, Short> classCounts = new LinkedHashMap<String, Short>();
    for (Map.Entry<String, Integer> count : counts.entrySet()) {
      classCounts.put(count.getKey(), (short) Math.max(1, Math.round(count.getValue() * scale)));
    }
    return classCounts;
  }
}
