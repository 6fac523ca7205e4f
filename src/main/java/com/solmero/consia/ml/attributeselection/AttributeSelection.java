package com.solmero.consia.ml.attributeselection;

import com.solmero.consia.ml.data.DataRecord;

import java.util.List;
import java.util.Random;

/**
 * Chooses the attribute a tree node splits its records on.
 */
public interface AttributeSelection {

  /**
   * @param random the source of any random choice, so a tree is built the same way each time
   * @return the position of the attribute to split on, or -1 when no split helps
   */
  int selectAttribute(List<DataRecord> records, int numAttributes, Random random);
}
