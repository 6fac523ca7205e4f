/*
 * Estimates how many errors a decision tree or subtree would make. getChildrenErrorRate walks down
 * to the leaves and adds up each leaf's estimate from getErrorRate. getErrorRate treats the
 * majority class's count as correct, takes the rest as errors, and scales the upper bound of the
 * error fraction by the node's instance count.
 */
package com.solmero.consia.ml_new.tree.prune;

import com.solmero.consia.ml_new.tree.Tree;

import java.util.Iterator;
import java.util.Map.Entry;

class TreeErrorRate {

	/**
	 * Returns the sum of the estimated errors of every leaf below the tree; called on a leaf, it
	 * returns that leaf's own estimate.
	 */
	static double getChildrenErrorRate(Tree tree) {
		double total = 0.0;

		if (tree.isLeaf()) {
			total = TreeErrorRate.getErrorRate(tree);
		} else {
			Iterator<Entry<String, Tree>> iter = tree.getChildren().entrySet()
					.iterator();
			while (iter.hasNext()) {
				Entry<String, Tree> next = iter.next();
				total += TreeErrorRate.getChildrenErrorRate(next.getValue());
			}
		}

		return total;
	}

	/**
	 * Example: counts {a:6, b:2} give majority a, total 8 and errors 2, so the result is
	 * getErrorUpperBound(8, 2) * 8.
	 */
	static double getErrorRate(Tree tree) {
		String majClass = TreeErrorRate.getMajorityClass(tree);
		int total = TreeErrorRate.getSize(tree);
		int errorCount = total
				- tree.getClassCounts().get(majClass).intValue();

		return TreeErrorRate.getErrorUpperBound(total, errorCount) * total;
	}

	private static int getSize(Tree tree) {
		Iterator<Entry<String, Short>> iter = tree.getClassCounts()
				.entrySet().iterator();
		int total = 0;
		while (iter.hasNext()) {
			Entry<String, Short> next = iter.next();
			total += next.getValue();
		}
		return total;
	}

	private static String getMajorityClass(Tree tree) {
		String majClass = "";
		int max = Integer.MIN_VALUE;

		for (Entry<String, Short> cls : tree.getClassCounts().entrySet()) {
			// Only a strictly greater count replaces the current choice, so a tie keeps whichever
			// class the map iterates first.
			majClass = (cls.getValue() > max) ? cls.getKey()
					: majClass;
			max = Math.max(max, cls.getValue());
		}

		return majClass;
	}

	/**
	 * Upper confidence bound of the error rate (Wilson score interval).
	 */
	private static double getErrorUpperBound(double size, double errors) {
		double bound = 0.0;
		double p = (errors / size);
		if (errors != size) {
			double z = 0.6744897501960816;
			bound = p
					+ (z * z) / (2.0 * size)
					+ z
					* Math.sqrt(p / size - (p * p) / size + (z * z)
							/ (4 * size * size));
			// Dividing by 1 + z²/n turns the expression above into the upper end of the interval.
			bound /= (1 + (z * z) / size);
		}

		// Any negative bound is returned as 0.0.
		return ((bound < 0) ? 0.0 : bound);
	}
}
