package com.solmero.consia.ml_new.tree;

import java.util.Map;

/**
 * A decision tree node: the class counts of the samples that reached it and its children by
 * attribute value (none for a leaf).
 */
public class Tree {
	private final Map<String, Short> classCounts;
	private final Map<String, Tree> children;

	public Tree(Map<String, Short> classCounts, Map<String, Tree> children) {
		this.classCounts = classCounts;
		this.children = children;
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	public Map<String, Tree> getChildren() {
		return children;
	}

	public Map<String, Short> getClassCounts() {
		return classCounts;
	}
}
