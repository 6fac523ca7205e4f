package com.solmero.consia.ml.tree.iteration;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.ml.data.attribute.AttributeValues;
import com.solmero.consia.ml.tree.Tree;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Passes a record down a tree.
 */
public interface TreeIterator {

  /**
   * Follows the child that matches the record's value at each node and returns the class counts
   * of the node it stops at: a leaf, or the node where the record's value is missing or was never
   * seen in training.
   */
  Map<String, Short> passRecordDownTree(Tree tree, AttributeValues values);

  final class Factory {

    private Factory() {
    }

    public static TreeIterator create() {
      return new Walker(null, Collections.<String>emptyList());
    }

    /**
     * Logs each step; nodeNames names the attributes by position.
     */
    public static TreeIterator createTracingIterator(Logger logger, List<String> nodeNames) {
      return new Walker(logger, nodeNames);
    }

    private static class Walker implements TreeIterator {
      private final Logger logger;
      private final List<String> nodeNames;

      Walker(Logger logger, List<String> nodeNames) {
        this.logger = logger;
        this.nodeNames = nodeNames;
      }

      @Override
      public Map<String, Short> passRecordDownTree(Tree tree, AttributeValues values) {
        Tree node = tree;
        while (!node.isLeaf()) {
          String value = values.getValue(node.getAttribute());
          Tree child = node.getChildren().get(value);
          if (logger != null) {
            String name = node.getAttribute() < nodeNames.size()
                ? nodeNames.get(node.getAttribute()) : "attribute " + node.getAttribute();
            logger.d("%s = %s: %s", name, value, child == null ? "unseen, stop here" : "down");
          }
          if (child == null) {
            break;
          }
          node = child;
        }
        return node.getClassCounts();
      }
    }
  }
}
