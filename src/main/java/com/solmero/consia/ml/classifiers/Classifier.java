package com.solmero.consia.ml.classifiers;

import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.attributeselection.AttributeSelection;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.ProbResults;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * A model's life: load its settings, build it from records, classify, and save it to or load it
 * from its model file.
 */
public abstract class Classifier {
  protected static final Logger logger = LoggerFactory.getLogger();

  /** Where the model is saved. */
  protected final String filePath;
  protected final int numberOfClasses;

  protected Classifier(String filePath, int numberOfClasses) {
    this.filePath = filePath;
    this.numberOfClasses = numberOfClasses;
  }

  public abstract void loadProperties(ClassifierConstants.PredictionType predictionType,
      PropertyManager properties);

  public abstract void buildClassifier(DataRecords records, AttributeSelection attributeSelection);

  public abstract ProbResults classify(DataRecord item);

  /** All classes, the most likely first. */
  public abstract List<ProbResults> classifyRanked(DataRecord item);

  public abstract void serialise(OutputStream out) throws IOException;

  public abstract void deserialise(ZipFile zipFile,
      ClassifierConstants.PredictionType predictionType) throws IOException;

  public abstract String printStats();
}
