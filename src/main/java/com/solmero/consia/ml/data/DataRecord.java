package com.solmero.consia.ml.data;

import com.solmero.consia.ml.data.attribute.AttributeValues;

/**
 * One row: its nominal attribute values and its class label (null for a record to classify).
 */
public class DataRecord implements AttributeValues {
  private final String classLabel;
  private final String[] values;

  public DataRecord(String classLabel, String... values) {
    this.classLabel = classLabel;
    this.values = values;
  }

  @Override
  public String getValue(int attribute) {
    return values[attribute];
  }

  public String getClassLabel() {
    return classLabel;
  }
}
