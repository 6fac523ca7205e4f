/*
 * Checks the pruning error estimate. A leaf of ten samples with two outside the majority is
 * expected to count about 2.975 errors, more than the two observed, and a node's children estimate
 * is the sum of its leaves' estimates.
 */
package com.solmero.consia.ml_new.tree.prune;

import static org.junit.Assert.assertEquals;

import com.solmero.consia.ml_new.tree.Tree;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TreeErrorRateTest {

  private static Tree leaf(int majority, int others) {
    Map<String, Short> counts = new HashMap<String, Short>();
    counts.put("a", (short) majority);
    counts.put("b", (short) others);
    return new Tree(counts, Collections.<String, Tree>emptyMap());
  }

  @Test
  public void tenSamplesWithTwoErrorsGiveAboutThreeExpectedErrors() {
    assertEquals(2.975, TreeErrorRate.getErrorRate(leaf(8, 2)), 0.001);
  }

  @Test
  public void childrenErrorRateSumsTheLeaves() {
    Map<String, Tree> children = new LinkedHashMap<String, Tree>();
    children.put("x", leaf(8, 2));
    children.put("y", leaf(8, 2));
    Tree node = new Tree(new HashMap<String, Short>(), children);

    // 0.002 allows each leaf's 0.001 slack.
    assertEquals(2 * 2.975, TreeErrorRate.getChildrenErrorRate(node), 0.002);
  }
}
