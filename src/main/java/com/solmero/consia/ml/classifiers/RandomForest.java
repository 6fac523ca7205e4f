/*
 * Trains, stores and queries an ensemble of decision trees for one prediction type. Settings come
 * from properties in the constructor via loadProperties, which seeds the random generator that
 * buildClassifier uses to draw a separate bag of records for each tree. Binary types answer
 * classify with a class-weighted probability vote, and other types with a count of each tree's top
 * class; classifyRanked averages every class's probability across the trees, and regress averages
 * leaf values. The trees persist as one zip entry each, and deserialise reads the entries in
 * parallel under a timeout. Both build paths add trees through the synchronized addTreeToForest,
 * which also sums node and leaf counts.
 */
package com.solmero.consia.ml.classifiers;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.ml.attributeselection.AttributeSelection;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.ProbResults;
import com.solmero.consia.ml.data.attribute.AttributeValues;
import com.solmero.consia.ml.data.builder.ModelThreadPool;
import com.solmero.consia.ml.tree.builder.TreeBuilder;
import com.solmero.consia.ml.utils.ProbabilityResultsComparator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class RandomForest extends Classifier {
  public static final String PREDICT_ML_DATA_MODEL_TREE_DESERIALIZATION_THREADS =
      "PREDICT_ML_DATA_MODEL_TREE_DESERIALIZATION_THREADS";

  /**
   * Sorts the averaged per-class results that classifyRanked returns, in the order
   * ProbabilityResultsComparator defines.
   */
  private static final Ordering<ProbResults> PROB_RESULTS_ORDERING = Ordering
      .from(new ProbabilityResultsComparator());

  /**
   * The starting count for a class the first time any tree votes for it in majorityVote.
   */
  private static final Integer ONE = 1;
  /**
   * Starts weightedVote below any weighted total of zero or more, so the first matching label
   * always becomes the provisional winner.
   */
  private static final BigDecimal MINUS_ONE = BigDecimal.valueOf(-1.0);

  /**
   * Handed to Bagger as the bag size for each tree.
   */
  private long bagPercentSize;
  private String class1Label;
  private String class2Label;
  private int leafCount;

  /**
   * Along with minNumRecordsPerClass, used only by the dynamic bag for binary types; both stay 0
   * for types whose loadProperties branch does not set them.
   */
  private long maxNumRecordsPerClass;

  private long minNumRecordsPerClass;
  /**
   * Along with leafCount, summed from each tree's Tree in addTreeToForest.
   */
  private int nodeCount;
  /**
   * Reseeded from randomSeed in both loadProperties and loadPropertiesFromAnotherForest, so a
   * given seed yields the same series of bags.
   */
  private Random randomGenerator;

  private long randomSeed;
  private boolean traceTreeIteration = false;
  private final List<RandomForestTree> trees = Lists.newArrayList();
  /**
   * The number of trees buildClassifier builds; every branch in loadProperties replaces it.
   * getNumTrees reports trees.size() instead.
   */
  private long numTrees = 5;
  /**
   * Both weights stay zero for types whose loadProperties branch leaves them unset, such as PLACE
   * or CONTACTS.
   */
  private BigDecimal class1Weight = BigDecimal.ZERO;
  private BigDecimal class2Weight = BigDecimal.ZERO;
  private boolean useRandomSplitting = true;

  private final ClassifierConstants.PredictionType predictionType;
  private final long maxTreeDepth;
  private int numDeserialisationThreads;
  /**
   * How long deserialise waits for its pool to finish before it gives up with an IOException.
   */
  private final long modelLoadTimeoutMins;

  /**
   * Reads maxTreeDepth, the deserialisation thread count and the load timeout once, then the
   * per-type settings through loadProperties.
   */
  public RandomForest(PropertyManager properties,
      ClassifierConstants.PredictionType predictionType, String filePath) {
    super(filePath, predictionType.getClassCount());
    this.predictionType = predictionType;
    maxTreeDepth = TreeBuilder.getMaxTreeDepth(properties, predictionType);
    numDeserialisationThreads =
        ModelThreadPool.getThreadsByCoreProperty(
            PREDICT_ML_DATA_MODEL_TREE_DESERIALIZATION_THREADS, properties);
    modelLoadTimeoutMins = properties.getLongProperty("MODEL_LOAD_TIMEOUT_MINS");
    loadProperties(predictionType, properties);
  }

  /**
   * Each prediction type reads only its own keys; fields a branch leaves unset keep their earlier
   * values. The keys shared by every type are read after the branch.
   */
  @Override
  public void loadProperties(ClassifierConstants.PredictionType predictionType,
      PropertyManager properties) {
    class1Label = properties.getStringProperty("ML_CLASS1_LABEL");
    class2Label = properties.getStringProperty("ML_CLASS2_LABEL");

    if (predictionType == ClassifierConstants.PredictionType.APP) {
      class1Weight =
          asBigDecimal(properties.getStringProperty("RF_CLASS1_WEIGHT_APP"));
      class2Weight =
          asBigDecimal(properties.getStringProperty("RF_CLASS2_WEIGHT_APP"));
      numTrees = properties.getLongProperty("RF_NUM_TREES_APP");
      minNumRecordsPerClass =
          properties.getLongProperty("RF_MIN_NUM_RECORDS_PER_CLASS_APP");
      maxNumRecordsPerClass =
          properties.getLongProperty("RF_MAX_NUM_RECORDS_PER_CLASS_APP");
    } else if (predictionType == ClassifierConstants.PredictionType.PHONEON) {
      class1Weight =
          asBigDecimal(properties.getStringProperty("RF_CLASS1_WEIGHT_PHONEON"));
      class2Weight =
          asBigDecimal(properties.getStringProperty("RF_CLASS2_WEIGHT_PHONEON"));
      numTrees = properties.getLongProperty("RF_NUM_TREES_PHONEON");
      minNumRecordsPerClass =
          properties.getLongProperty("RF_MIN_NUM_RECORDS_PER_CLASS_PHONEON");
      maxNumRecordsPerClass =
          properties.getLongProperty("RF_MAX_NUM_RECORDS_PER_CLASS_PHONEON");
    } else if (predictionType == ClassifierConstants.PredictionType.PLACE) {
      // PLACE sets only the tree count, so its weights and per-class record limits keep their
      // earlier values.
      numTrees = properties.getLongProperty("RF_NUM_TREES_PLACE");
    } else if (predictionType == ClassifierConstants.PredictionType.MOST_LIKELY_APPS) {
      numTrees = properties.getLongProperty("PREDICT_RF_NUM_TREES_MOST_LIKELY_APPS");
    } else if (predictionType == ClassifierConstants.PredictionType.CONTACTS) {
      numTrees = properties.getLongProperty("PREDICT_RF_NUM_TREES_CONTACTS");
    }

    else if (predictionType == ClassifierConstants.PredictionType.PLACEMOVE) {
      class1Weight =
          asBigDecimal(properties.getStringProperty("RF_CLASS1_WEIGHT_PLACEMOVE"));
      class2Weight =
          asBigDecimal(properties.getStringProperty("RF_CLASS2_WEIGHT_PLACEMOVE"));
      numTrees = properties.getLongProperty("RF_NUM_TREES_PLACEMOVE");
      minNumRecordsPerClass =
          properties.getLongProperty("RF_MIN_NUM_RECORDS_PER_CLASS_PLACEMOVE");
      maxNumRecordsPerClass =
          properties.getLongProperty("RF_MAX_NUM_RECORDS_PER_CLASS_PLACEMOVE");
    } else if (predictionType == ClassifierConstants.PredictionType.BATTERYCHARGE) {
      class1Weight =
          asBigDecimal(properties.getStringProperty("RF_CLASS1_WEIGHT_BATTERYCHARGE"));
      class2Weight =
          asBigDecimal(properties.getStringProperty("RF_CLASS2_WEIGHT_BATTERYCHARGE"));
      numTrees = properties.getLongProperty("RF_NUM_TREES_BATTERYCHARGE");
      minNumRecordsPerClass =
          properties.getLongProperty("RF_MIN_NUM_RECORDS_PER_CLASS_BATTERYCHARGE");
      maxNumRecordsPerClass =
          properties.getLongProperty("RF_MAX_NUM_RECORDS_PER_CLASS_BATTERYCHARGE");
    } else if (predictionType == ClassifierConstants.PredictionType.BATTERYDRAIN) {
      numTrees = properties.getLongProperty("RF_NUM_TREES_BATTERYDRAIN");
    } else if (predictionType == ClassifierConstants.PredictionType.BATTERYCHARGEDURATION) {
      class1Weight =
          asBigDecimal(properties
              .getStringProperty("RF_CLASS1_WEIGHT_BATTERYCHARGEDURATION"));
      class2Weight =
          asBigDecimal(properties
              .getStringProperty("RF_CLASS2_WEIGHT_BATTERYCHARGEDURATION"));
      numTrees = properties.getLongProperty("RF_NUM_TREES_BATTERYCHARGEDURATION");
      minNumRecordsPerClass =
          properties
              .getLongProperty("RF_MIN_NUM_RECORDS_PER_CLASS_BATTERYCHARGEDURATION");
      maxNumRecordsPerClass =
          properties
              .getLongProperty("RF_MAX_NUM_RECORDS_PER_CLASS_BATTERYCHARGEDURATION");
    }

    randomSeed = properties.getLongProperty("ML_RANDOM_SEED");
    // Making a new generator here restarts the bag sequence whenever properties are reloaded.
    randomGenerator = new Random(randomSeed);

    bagPercentSize = properties.getLongProperty("RF_BAG_PERCENT_SIZE");
    // Only a value equal to true, ignoring case, turns random attribute splitting on.
    useRandomSplitting =
        properties.getStringProperty("ML_RANDOM_ATTRIBUE_SPLITTER").equalsIgnoreCase(
            "true");
    traceTreeIteration =
        properties.getBooleanProperty("ML_OUTPUT_CLASSIFICATION_DEBUG");
  }

  /**
   * Copies the labels, weights, seed, tree count and bag limits. useRandomSplitting,
   * traceTreeIteration, maxTreeDepth and the prediction type keep this instance's values.
   */
  public void loadPropertiesFromAnotherForest(RandomForest forest) {
    class1Label = forest.class1Label;
    class2Label = forest.class2Label;
    class1Weight = forest.class1Weight;
    class2Weight = forest.class2Weight;
    randomSeed = forest.randomSeed;
    // A fresh generator from the copied seed lets this forest draw the same bag sequence the other
    // forest drew from its own start.
    randomGenerator = new Random(randomSeed);
    numTrees = forest.numTrees;
    bagPercentSize = forest.bagPercentSize;
    minNumRecordsPerClass = forest.minNumRecordsPerClass;
    maxNumRecordsPerClass = forest.maxNumRecordsPerClass;
  }

  /**
   * Replaces the held trees with numTrees new ones, built one after another. Each tree draws its
   * bag from the shared generator, so the bag a tree gets depends on its position in the loop.
   */
  @Override
  public void buildClassifier(DataRecords records, AttributeSelection attributeSelection) {
    trees.clear();
    Bagger bagger = new Bagger();
    for (int index = 0; index < numTrees; index++) {
      RandomForestTree tree =
          RandomForestTree.create(predictionType, index, traceTreeIteration);
      tree.buildClassifier(getCurrentBag(records, bagger), predictionType, attributeSelection,
          maxTreeDepth, useRandomSplitting);
      addTreeToForest(tree);
    }
  }

  // Called by buildClassifier, and by deserialise once the pool has read every tree
  private synchronized void addTreeToForest(RandomForestTree tree) {
    // The list add and both counter updates happen as one step.
    trees.add(tree);
    // Counts come from the finished Tree, so a tree must be built or deserialised before it is
    // added.
    nodeCount += tree.getTree().nodeCount();
    leafCount += tree.getTree().leafCount();
  }

  /**
   * Binary types use the dynamic bag, which applies the per-class record limits; every other type
   * uses a plain bag of bagPercentSize.
   */
  private DataRecords getCurrentBag(DataRecords records, Bagger bagger) {
    return predictionType.isBinaryClassification() ? Bagger.createDynamicBag(records, bagPercentSize,
        minNumRecordsPerClass, maxNumRecordsPerClass, randomGenerator) : Bagger.createBag(records, bagPercentSize,
        randomGenerator);
  }

  @Override
  public ProbResults classify(DataRecord item) {
    return predictionType.isBinaryClassification() ? weightedVote(item) : majorityVote(item);
  }

  @Override
  public List<ProbResults> classifyRanked(DataRecord item) {
    // Always averages probabilities, whether or not the type is binary.
    return majorityVoteAllClassesRanked(item);
  }

  /**
   * Each tree gives one vote, to the class at the head of its result list. The score is that
   * class's share of all the trees: with 5 trees voting a, a, b, a, b, a wins with 3/5 = 0.6. With
   * no trees the result has an empty label and NaN.
   */
  private ProbResults majorityVote(AttributeValues attributeValues) {
    Map<String, Integer> majority = Maps.newHashMap();
    double weight1 = class1Weight.doubleValue();
    double weight2 = class2Weight.doubleValue();
    for (RandomForestTree tree : trees) {
      List<ProbResults> vote =
          tree.classify(attributeValues, numberOfClasses, weight1, weight2);
      String thisVoteClassLabel = vote.get(0).getMostLikelyClass();

      if (majority.get(thisVoteClassLabel) != null) {
        majority.put(thisVoteClassLabel, majority.get(thisVoteClassLabel) + 1);
      } else {
        majority.put(thisVoteClassLabel, ONE);
      }
    }

    String winner = "";
    int maxVotes = 0;

    for (Map.Entry<String, Integer> vote : majority.entrySet()) {
      // Strict comparison keeps the first leader met, so when counts tie, HashMap iteration order
      // decides the winner.
      if (vote.getValue() > maxVotes) {
        maxVotes = vote.getValue();
        winner = vote.getKey();
      }
    }

    double winnerProbability = (double) maxVotes / trees.size();
    return new ProbResults(winner, winnerProbability);
  }

  /**
   * Sums each class's probability over all trees, then divides by the number of trees held,
   * trees.size(). Example with 4 trees: a scores 0.5, 0.5, absent, 1.0, giving 2.0/4 = 0.5. A
   * tree that omits a class adds nothing for it.
   */
  private List<ProbResults> majorityVoteAllClassesRanked(AttributeValues attributeValues) {
    Map<String, Double> majority = Maps.newHashMap();
    double weight1 = class1Weight.doubleValue();
    double weight2 = class2Weight.doubleValue();
    for (RandomForestTree tree : trees) {
      List<ProbResults> votes =
          tree.classify(attributeValues, numberOfClasses, weight1, weight2);
      for (ProbResults vote : votes) {
        String thisVoteClassLabel = vote.getMostLikelyClass();
        Double thisVoteProb = vote.getPredictionProbability();
        if (majority.get(thisVoteClassLabel) != null) {
          majority.put(thisVoteClassLabel, thisVoteProb + majority.get(thisVoteClassLabel));
        } else {
          majority.put(thisVoteClassLabel, thisVoteProb);
        }
      }
    }

    List<ProbResults> results = Lists.newArrayList();

    for (Map.Entry<String, Double> vote : majority.entrySet()) {
      // Get the average
      double averageProb = vote.getValue() / trees.size();
      results.add(new ProbResults(vote.getKey(), averageProb));
    }

    // The copy is immutable, so callers cannot reorder or change the ranking.
    return PROB_RESULTS_ORDERING.immutableSortedCopy(results);
  }

  /**
   * Multiplies each label's summed vote by its class weight; labels are matched ignoring case.
   * class1 wins ties through >= while class2 must be strictly greater, so class1 wins whatever
   * order the map gives. Example with 4 trees: class1 2.4 at weight 1.0 against class2 1.6 at
   * weight 2.0 gives 2.4 against 3.2, so class2 wins with 3.2/4 = 0.8.
   */
  private ProbResults weightedVote(AttributeValues item) {
    Map<String, BigDecimal> votes = calculateClassVotes(item);
    String winnerClassLabel = "";
    BigDecimal winnerVotes = MINUS_ONE;
    for (Map.Entry<String, BigDecimal> vote : votes.entrySet()) {
      if (vote.getKey().equalsIgnoreCase(class1Label)) {
        BigDecimal weightedVotes = vote.getValue().multiply(class1Weight);
        if (weightedVotes.compareTo(winnerVotes) >= 0) {
          winnerVotes = weightedVotes;
          winnerClassLabel = vote.getKey();
        }
      } else if (vote.getKey().equalsIgnoreCase(class2Label)) {
        BigDecimal weightedVotes = vote.getValue().multiply(class2Weight);
        if (weightedVotes.compareTo(winnerVotes) > 0) {
          winnerVotes = weightedVotes;
          winnerClassLabel = vote.getKey();
        }
      }
    }
    // Divides the weighted total by the number of trees. With weights above 1 the result can
    // exceed 1.
    double winnerProbability = winnerVotes.doubleValue() / trees.size();
    return new ProbResults(winnerClassLabel, winnerProbability);
  }

  /**
   * Collects the leaf values from every tree, each repeated as many times as its leaf count, and
   * returns their mean as the label with probability 1. If no value is collected, the mean is NaN.
   */
  public ProbResults regress(DataRecord record) {
    List<Double> values = new ArrayList<Double>();
    for (RandomForestTree tree : trees) {
      values.addAll(tree.regressValues(record));
    }
    double mean = calcMean(values);
    return new ProbResults(Double.toString(mean), 1);
  }

  private static double calcMean(List<Double> values) {
    double total = 0;
    for (Double d : values) {
      total += d;
    }
    return total / values.size();
  }

  /**
   * Each tree adds its top class's probability to that class and the remainder to the other class.
   * A tree that answers class1 with 0.7 adds 0.7 to class1 and 0.3 to class2. Any label that does
   * not match class1Label, ignoring case, counts as class2.
   */
  private Map<String, BigDecimal> calculateClassVotes(AttributeValues values) {
    Map<String, BigDecimal> votes = Maps.newHashMap();
    // Both labels start at zero, so the get calls below always find a value and weightedVote sees
    // both classes even when one gets no votes.
    votes.put(class1Label, BigDecimal.ZERO);
    votes.put(class2Label, BigDecimal.ZERO);
    double weight1 = class1Weight.doubleValue();
    double weight2 = class2Weight.doubleValue();
    for (RandomForestTree tree : trees) {
      List<ProbResults> vote =
          tree.classify(values, numberOfClasses, weight1, weight2);
      ProbResults mostLikely = vote.get(0);
      BigDecimal probability = BigDecimal.valueOf(mostLikely.getPredictionProbability());
      BigDecimal complement = BigDecimal.ONE.subtract(probability);
      if (mostLikely.getMostLikelyClass().equalsIgnoreCase(class1Label)) {
        votes.put(class1Label, votes.get(class1Label).add(probability));
        votes.put(class2Label, votes.get(class2Label).add(complement));
      } else {
        votes.put(class2Label, votes.get(class2Label).add(probability));
        votes.put(class1Label, votes.get(class1Label).add(complement));
      }
    }
    return votes;
  }

  /**
   * One zip entry per tree held, named "RandomForestTree" + i. The whole archive is built in
   * memory and written to out, which stays open.
   */
  @Override
  public void serialise(final OutputStream out) throws IOException {
    ByteArrayOutputStream randomForestModelBytes = new ByteArrayOutputStream();
    ByteArrayOutputStream treeBytes = new ByteArrayOutputStream();
    ZipOutputStream zoutForest =
        new ZipOutputStream(new BufferedOutputStream(randomForestModelBytes));
    try {
      for (int i = 0; i < trees.size(); i++) {
        RandomForestTree tree = trees.get(i);
        zoutForest.putNextEntry(new ZipEntry("RandomForestTree" + i));
        // The buffer is reused, so it must be emptied before each tree or an entry would also hold
        // the trees before it.
        treeBytes.reset();
        DataOutputStream tout = new DataOutputStream(treeBytes);
        tree.serialise(tout);
        zoutForest.write(treeBytes.toByteArray());
        zoutForest.closeEntry();
      }
    } finally {
      // Closing writes the zip directory and flushes the BufferedOutputStream into the byte array.
      // Without it, toByteArray would return a short or incomplete archive.
      zoutForest.close();
    }
    out.write(randomForestModelBytes.toByteArray());
  }

  /**
   * Every zip entry is read as one tree, whatever its name, on the pool; the trees are added here
   * in entry order once all are read. A tree that fails to read, a timeout or an interrupt throws,
   * and no pool task adds a tree after return. Tracing follows this instance's setting.
   */
  @Override
  public void deserialise(final ZipFile zipFile, final ClassifierConstants.PredictionType predictionType)
      throws IOException {
    long startTime = System.currentTimeMillis();
    // Clears trees loaded earlier so a repeated load does not append to them.
    trees.clear();
    ExecutorService pool = ModelThreadPool.createThreadPool(numDeserialisationThreads);
    List<Future<RandomForestTree>> loads = Lists.newArrayList();
    for (final ZipEntry zipEntry : Collections.list(zipFile.entries())) {
      loads.add(pool.submit(new Callable<RandomForestTree>() {

        @Override
        public RandomForestTree call() throws Exception {
          RandomForestTree tree =
              RandomForestTree.create(predictionType, -1, traceTreeIteration);
          BufferedInputStream is = new BufferedInputStream(zipFile.getInputStream(zipEntry));
          DataInputStream tis = new DataInputStream(is);
          try {
            tree.deserialise(tis);
          } finally {
            // Closes this entry's stream even when reading fails, so the zip file keeps no open
            // entry streams.
            tis.close();
          }
          return tree;
        }
      }));
    }
    // Stops new tasks from being accepted while the submitted ones run to completion, which
    // awaitTermination needs before it can return true.
    pool.shutdown();
    try {
      boolean timedOut = !pool.awaitTermination(modelLoadTimeoutMins, TimeUnit.MINUTES);
      if (timedOut) {
        logger
            .w("RandomForest.deserialise(): deserialising model timed out before completion");
        pool.shutdownNow();
        throw new IOException("Model load timed out");
      } else {
        // Every task has already finished here, so get does not block; it throws
        // ExecutionException when that tree's read failed.
        for (Future<RandomForestTree> load : loads) {
          addTreeToForest(load.get());
        }
        long endTime = System.currentTimeMillis();
        long msToDeserialise = endTime - startTime;
        logger.d("RandomForest.deserialise(): Time to deserialise models: %d ms",
            msToDeserialise);
      }
    } catch (InterruptedException e) {
      logger.w("RandomForest.deserialise(): Interrupted while deserialising model.", e);
      pool.shutdownNow();
      // Sets the interrupt flag again so callers further up can still see the interrupt.
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Model load interrupted");
    } catch (ExecutionException e) {
      // Passes on the tree's own error as the cause instead of the executor's wrapper.
      throw new IOException("A tree of the model could not be read", e.getCause());
    }
  }

  @Override
  public String printStats() {
    // Puts a single space before each tree's stats, so a forest with no trees returns an empty
    // string.
    String allTreeStats = "";
    for (int i = 0; i < trees.size(); i++) {
      allTreeStats += " " + trees.get(i).printStats();
    }
    return allTreeStats;
  }

  /**
   * Counts the trees actually held, which can differ from the configured numTrees before a build
   * or after a load.
   */
  public long getNumTrees() {
    return trees.size();
  }

  public List<RandomForestTree> getTrees() {
    // Returns the internal list itself, so any change a caller makes alters the forest.
    return trees;
  }

  private static BigDecimal asBigDecimal(String value) {
    // Goes through Double, so a value that is not numeric throws NumberFormatException.
    return BigDecimal.valueOf(Double.parseDouble(value));
  }

}
