package com.solmero.consia.ml.data;

import java.util.List;

/**
 * A training set: labelled records that all have the same number of attributes.
 */
public class DataRecords {
  private final int numAttributes;
  private final List<DataRecord> records;

  public DataRecords(int numAttributes, List<DataRecord> records) {
    this.numAttributes = numAttributes;
    this.records = records;
  }

  public int getNumAttributes() {
    return numAttributes;
  }

  public List<DataRecord> getRecords() {
    return records;
  }
}
