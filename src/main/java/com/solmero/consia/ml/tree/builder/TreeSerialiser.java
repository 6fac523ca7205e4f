package com.solmero.consia.ml.tree.builder;

import com.solmero.consia.ml.tree.Tree;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes a tree and reads it back. Each node, parent before children: the split attribute (-1 for
 * a leaf), the number of classes, each class label and count, then for an inner node the number
 * of children and each child's value followed by the child.
 */
public final class TreeSerialiser {

  private TreeSerialiser() {
  }

  public static void serialise(Tree tree, DataOutput out) throws IOException {
    out.writeInt(tree.getAttribute());
    out.writeInt(tree.getClassCounts().size());
    for (Map.Entry<String, Short> count : tree.getClassCounts().entrySet()) {
      out.writeUTF(count.getKey());
      out.writeShort(count.getValue());
    }
    if (!tree.isLeaf()) {
      out.writeInt(tree.getChildren().size());
      for (Map.Entry<String, Tree> child : tree.getChildren().entrySet()) {
        out.writeUTF(child.getKey());
        serialise(child.getValue(), out);
      }
    }
  }

  public static Tree deserialise(DataInput in) throws IOException {
    int attribute = in.readInt();
    Map<String, Short> classCounts = new LinkedHashMap<String, Short>();
    for (int i = in.readInt(); i > 0; i--) {
      classCounts.put(in.readUTF(), in.readShort());
    }
    if (attribute < 0) {
      return new Tree(classCounts);
    }
    Map<String, Tree> children = new LinkedHashMap<String, Tree>();
    for (int i = in.readInt(); i > 0; i--) {
      children.put(in.readUTF(), deserialise(in));
    }
    return new Tree(attribute, classCounts, children);
  }
}
