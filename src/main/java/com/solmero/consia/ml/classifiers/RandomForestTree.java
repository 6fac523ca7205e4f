/*
 * Wraps a single decision tree and the iterator that walks records through it. create picks either
 * a plain iterator or a tracing iterator that logs node names and each classify result. After the
 * tree is built or deserialised, classify turns the label counts from the reached leaves into
 * probabilities: a smoothed, weighted yes-or-no answer when there are exactly two classes, and
 * plain frequencies otherwise. regressValues instead reads the leaf labels as numbers.
 */
package com.solmero.consia.ml.classifiers;

import com.google.common.collect.Lists;
import com.solmero.consia.logging.impl.SysOutLogger;
import com.solmero.consia.ml.attributeselection.AttributeSelection;
import com.solmero.consia.ml.attributeselection.GainRatio;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.ProbResults;
import com.solmero.consia.ml.data.attribute.AttributeValues;
import com.solmero.consia.ml.tree.Tree;
import com.solmero.consia.ml.tree.TreePrinter;
import com.solmero.consia.ml.tree.builder.TreeBuilder;
import com.solmero.consia.ml.tree.builder.TreeSerialiser;
import com.solmero.consia.ml.tree.iteration.TreeIterator;
import com.solmero.consia.ml.utils.ProbabilityResultsComparator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RandomForestTree {


  /**
   * Stays null until buildClassifier or deserialise sets it; buildClassifier does nothing once it
   * is set.
   */
  private Tree tree = null;

  private final TreeIterator treeIterator;

  private RandomForestTree(TreeIterator treeIterator) {
    this.treeIterator = treeIterator;
  }

  /**
   * index is used only as the id in trace output.
   */
  public static RandomForestTree create(ClassifierConstants.PredictionType predictionType, int index, boolean traceIterations) {
    final RandomForestTree randomForestTree;

    if (traceIterations) {
      randomForestTree = buildTraceableTree(predictionType, index);
    } else {
      TreeIterator treeIterator = TreeIterator.Factory.create();
      randomForestTree = new RandomForestTree(treeIterator);
    }

    return randomForestTree;
  }

  /**
   * Overrides classify to log each result under the tree id, using one logger made for this tree.
   */
  private static RandomForestTree buildTraceableTree(ClassifierConstants.PredictionType predictionType, final int treeId) {
    final SysOutLogger logger = new SysOutLogger();
    TreeIterator treeIterator = TreeIterator.Factory.createTracingIterator(logger, getNodeNames(predictionType));
    return new RandomForestTree(treeIterator) {

      @Override
      List<ProbResults> classify(AttributeValues attributeValues, int numberOfClasses, double weight1, double weight2) {
        List<ProbResults> results = super.classify(attributeValues, numberOfClasses, weight1, weight2);
        logger.d("Results from tree %d:%s\n",treeId,results);
        return results;
      }
    };
  }

  private static List<String> getNodeNames(ClassifierConstants.PredictionType predictionType) {
    // Types not listed below get an empty list of node names for tracing.
    List<String> nodeNames = Collections.emptyList();
    switch (predictionType) {
      case MOST_LIKELY_APPS:
        nodeNames =
            Arrays.asList("time_hour_of_day",
                "time_weekday_weekend",
                "place_id",
                "wifi_connected",
                "num_grids_in_prior_5_mins",
                "battery_charging",
                "network_type",
                "bluetooth_connected_device_name",
                "headset_connected",
                "last_app_used",
                "second_last_app_used",
                "num_previous_app_in_current_session");
        break;
      case CONTACTS:
        nodeNames =
            Arrays.asList("time_hour_of_day",
                "time_minute_of_day",
                "time_half_hour_of_day",
                "time_period_of_day",
                "time_day_of_week",
                "time_weekday_weekend",
                "place_id", "last_contact_mode",
                "last_contact_number",
                "last_contact_type",
                "last_contact_in_contacts",
                "last_contact_duration",
                "mins_since_last_contact",
                "snd_last_contact_mode",
                "snd_last_contact_number",
                "snd_last_contact_type",
                "snd_last_contact_in_contacts",
                "snd_last_contact_duration",
                "mins_since_snd_last_contact",
                "in_contacts");
        break;
      default:
        break;
    }
    return nodeNames;
  }

  /**
   * When no searcher is given, uses GainRatio. With random selection it uses floor(log2(n) + 1)
   * attributes: n = 12 gives 3.58 + 1, truncated to 4. Without it, all n attributes are used.
   */
  void buildClassifier(DataRecords data, ClassifierConstants.PredictionType predictionType,
      AttributeSelection searcher, long maxTreeDepth, boolean randomAttributeSelection) {
    if (tree == null) {
      if (searcher == null) {
        if (randomAttributeSelection) {
          searcher =
              new GainRatio(true, (int) (Math.log(data.getNumAttributes()) / Math.log(2) + 1));
        } else {
          searcher = new GainRatio(false, data.getNumAttributes());
        }
      }
      tree = TreeBuilder.buildTree(data, predictionType, searcher, maxTreeDepth);
    }
  }

  List<ProbResults> classify(AttributeValues attributeValues, int numberOfClasses, double weight1, double weight2) {
    // Maps each class label at the reached leaves to its record count.
    Map<String, Short> results = treeIterator.passRecordDownTree(tree, attributeValues);
    // The weights affect only the two-class path.
    return numberOfClasses == 2 ? binaryClassification(numberOfClasses, weight1, weight2, results)
        : naryClassification(numberOfClasses, results);
  }

  /**
   * Each label's share of the total count, sorted by the comparator: counts a=3 and b=1 give 0.75
   * and 0.25. An empty map gives an empty list.
   */
  private static List<ProbResults> naryClassification(int numberOfClasses,
      Map<String, Short> results) {
    List<ProbResults> probResults = Lists.newArrayList();

    double totals = 0;

    for (Map.Entry<String, Short> result : results.entrySet()) {
      totals += result.getValue();
    }

    for (Map.Entry<String, Short> result : results.entrySet()) {
      probResults.add(new ProbResults(result.getKey(), result.getValue() / totals));
    }

    Collections.sort(probResults, new ProbabilityResultsComparator());

    return probResults;
  }

  /**
   * @param numberOfClasses number of classes for classification
   */
  private static List<ProbResults> binaryClassification(int numberOfClasses, double weight1,
      double weight2, Map<String, Short> results) {
    double totals = 0;

    for (Short value : results.values()) {
      totals += value;
    }

    // Adds one to the count of no and the class count to the total, so neither class gets
    // probability 0. With no=3 and yes=1 this gives 4/6 = 0.667 for no and 0.333 for yes. Every
    // label other than the literal no counts toward yes.
    double noProbability = (((results.get("no") != null ? results.get("no") : 0) * 1.0) + 1.0)
        / (totals + numberOfClasses); // Problem of having 0 in
                                      // probabilities to become zero
    double noWeighted = noProbability * weight2;
    double yesProbability = (1.0 - noProbability);
    // weight1 scales yes and weight2 scales no. With weight1=2 and weight2=1, 0.333 becomes 0.667,
    // the same as no's 0.667.
    double yesWeighted = yesProbability * weight1;

    double totalWeightedProbabilities = noWeighted + yesWeighted;

    double noFinalProbability = noWeighted / totalWeightedProbabilities;
    double yesFinalProbability = yesWeighted / totalWeightedProbabilities;

    List<ProbResults> probResults = Lists.newArrayList();
    // Returns only the winner, as the literal label yes or no; equal weighted values go to yes, so
    // in the tie above yes wins with 0.5.
    if (noFinalProbability > yesFinalProbability) {
      probResults.add(new ProbResults("no", noFinalProbability));
    } else {
      probResults.add(new ProbResults("yes", yesFinalProbability));
    }

    return probResults;
  }

  /**
   * Each leaf label must parse as a double; each value is repeated once per record, so {"2.5": 3}
   * gives 2.5 three times.
   */
  List<Double> regressValues(DataRecord record) {
    Map<String, Short> results = treeIterator.passRecordDownTree(tree, record);
    List<Double> values = Lists.newArrayList();
    for (Map.Entry<String, Short> result : results.entrySet()) {
      Double leafValue = Double.valueOf(result.getKey());
      for (int i = 0; i < result.getValue(); i++) {
        values.add(leafValue);
      }
    }
    return values;
  }

  public Tree getTree() {
    return tree;
  }

  void serialise(DataOutput stream) throws IOException {
    TreeSerialiser.serialise(tree, stream);
  }

  void deserialise(DataInput stream) throws IOException {
    // Replaces any tree already held with the one read from the stream.
    tree = TreeSerialiser.deserialise(stream);
  }

  String printStats() {
    return TreePrinter.printTreeStats(tree);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Includes Object's default toString, which is the class name and hash code.
    builder.append("RandomForestTree [tree=").append(tree).append(", toString()=")
        .append(super.toString()).append("]");
    return builder.toString();
  }
}
