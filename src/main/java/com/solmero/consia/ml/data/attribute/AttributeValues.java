package com.solmero.consia.ml.data.attribute;

/**
 * The nominal attribute values of one record, by attribute position.
 */
public interface AttributeValues {

  /** The value of the attribute at this position; a record to classify may hold null (missing). */
  String getValue(int attribute);
}
