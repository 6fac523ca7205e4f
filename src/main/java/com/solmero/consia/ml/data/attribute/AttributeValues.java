package com.solmero.consia.ml.data.attribute;

/**
 * The nominal attribute values of one record, by attribute position.
 */
public interface AttributeValues {

  /** The value of the attribute at this position; null when it is missing. */
  String getValue(int attribute);
}
