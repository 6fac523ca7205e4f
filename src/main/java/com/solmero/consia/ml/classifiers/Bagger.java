package com.solmero.consia.ml.classifiers;

import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Draws the bag each tree of a forest is built from: records sampled with replacement.
 */
public class Bagger {

  /**
   * Draws bagPercent percent of the records.
   */
  public static DataRecords createBag(DataRecords records, long bagPercent, Random random) {
    List<DataRecord> all = records.getRecords();
    List<DataRecord> bag = new ArrayList<DataRecord>();
    draw(all, all.size() * bagPercent / 100, random, bag);
    return new DataRecords(records.getNumAttributes(), bag);
  }

  /**
   * Draws bagPercent percent of each class's records, but no fewer than minPerClass and no more
   * than maxPerClass, so a rare class is drawn more often and a common one less. Classes are drawn
   * in the order they first appear.
   */
  public static DataRecords createDynamicBag(DataRecords records, long bagPercent,
      long minPerClass, long maxPerClass, Random random) {
    Map<String, List<DataRecord>> byClass = new LinkedHashMap<String, List<DataRecord>>();
    for (DataRecord record : records.getRecords()) {
      List<DataRecord> ofClass = byClass.get(record.getClassLabel());
      if (ofClass == null) {
        ofClass = new ArrayList<DataRecord>();
        byClass.put(record.getClassLabel(), ofClass);
      }
      ofClass.add(record);
    }
    List<DataRecord> bag = new ArrayList<DataRecord>();
    for (List<DataRecord> ofClass : byClass.values()) {
      long count = ofClass.size() * bagPercent / 100;
      draw(ofClass, Math.min(maxPerClass, Math.max(minPerClass, count)), random, bag);
    }
    return new DataRecords(records.getNumAttributes(), bag);
  }

  private static void draw(List<DataRecord> from, long count, Random random,
      List<DataRecord> bag) {
    for (long i = 0; i < count; i++) {
      bag.add(from.get(random.nextInt(from.size())));
    }
  }
}
