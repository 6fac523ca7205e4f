package com.solmero.consia.ml.tree;

import java.util.Collections;
import java.util.Map;

/**
 * A decision tree node: the class counts of the training records that reached it and, unless it is
 * a leaf, the attribute it splits on with one child per value of that attribute.
 */
public class Tree {
  /** The position of the split attribute; -1 for a leaf. */
  private final int attribute;
  private final Map<String, Short> classCounts;
  private final Map<String, Tree> children;

  /** A leaf. */
  public Tree(Map<String, Short> classCounts) {
    this(-1, classCounts, Collections.<String, Tree>emptyMap());
  }

  public Tree(int attribute, Map<String, Short> classCounts, Map<String, Tree> children) {
    this.attribute = attribute;
    this.classCounts = classCounts;
    this.children = children;
  }

  public boolean isLeaf() {
    return attribute < 0;
  }

  public int getAttribute() {
    return attribute;
  }

  public Map<String, Short> getClassCounts() {
    return classCounts;
  }

  public Map<String, Tree> getChildren() {
    return children;
  }

  public int nodeCount() {
    int count = 1;
    for (Tree child : children.values()) {
      count += child.nodeCount();
    }
    return count;
  }

  public int leafCount() {
    if (isLeaf()) {
      return 1;
    }
    int count = 0;
    for (Tree child : children.values()) {
      count += child.leafCount();
    }
    return count;
  }

  /** The number of splits on the longest path down; 0 for a leaf. */
  public int depth() {
    int depth = 0;
    for (Tree child : children.values()) {
      depth = Math.max(depth, child.depth() + 1);
    }
    return depth;
  }
}
