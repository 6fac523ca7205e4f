package com.solmero.consia.ml.tree;

/**
 * Text about a tree for the logs.
 */
public final class TreePrinter {

  private TreePrinter() {
  }

  public static String printTreeStats(Tree tree) {
    return "[nodes=" + tree.nodeCount() + " leaves=" + tree.leafCount() + " depth="
        + tree.depth() + "]";
  }
}
