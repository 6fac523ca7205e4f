/*
 * Exercises the random-forest classifier on small generated record sets, with each forest built
 * through one helper that loads the settings and then trains it. The tests cover classifying and
 * ranking, two-class voting, regression, and saving to a zip then loading into an untrained
 * forest. They also cover failing on an unreadable tree, identical trees from identical settings
 * and data, the depth limit, the tree walk on an unseen value, and the two bagging helpers.
 */
package com.solmero.consia.ml.classifiers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.solmero.consia.ConsiaApplication;
import com.solmero.consia.client.property.impl.ConsiaSystemUpdateImpl;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.dao.PropertyDao;
import com.solmero.consia.ml.classifiers.ClassifierConstants.PredictionType;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.ProbResults;
import com.solmero.consia.ml.tree.Tree;
import com.solmero.consia.ml.tree.builder.TreeSerialiser;
import com.solmero.consia.ml.tree.iteration.TreeIterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RandomForestTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Attributes hour, place, noise: mail or news in the morning (by place), maps at noon, music in
   * the evening.
   */
  private static DataRecords apps() {
    // Twelve records for each of three hours and two places gives 72. The class depends only on
    // hour and place, and the noise value cycles n0 to n3, so it carries no signal.
    List<DataRecord> records = new ArrayList<DataRecord>();
    for (String hour : new String[] {"morning", "noon", "evening"}) {
      for (String place : new String[] {"home", "work"}) {
        for (int i = 0; i < 12; i++) {
          // Noon gives maps and evening gives music whatever the place; the morning splits into
          // mail at work and news at home.
          String app = hour.equals("noon") ? "maps" : hour.equals("evening") ? "music"
              : place.equals("work") ? "mail" : "news";
          records.add(new DataRecord(app, hour, place, "n" + i % 4));
        }
      }
    }
    return new DataRecords(3, records);
  }

  /**
   * A forest with the engine's settings: the settings file read into the property store, as the
   * engine reads it, with the overrides stored over it as user values (they stay for the test).
   */
  private RandomForest newForest(PredictionType type, String... overrides) throws Exception {
    ConsiaApplication.create(RuntimeEnvironment.getApplication(), true);
    ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
    try {
      PropertyDao properties = db.getPropertyDao();
      // Settings are parsed on every call, so each forest starts from the file's values plus any
      // user values stored earlier in the same test.
      new ConsiaSystemUpdateImpl().parseSettingsFileAndSave(RuntimeEnvironment.getApplication(),
          properties, db.getEventBlacklistDao());
      for (int i = 0; i < overrides.length; i += 2) {
        // Overrides come as key, value pairs; an odd count throws on the missing value.
        properties.setUserValue(overrides[i], overrides[i + 1]);
      }
      return new RandomForest(properties, type,
          new File(folder.getRoot(), type + ".zip").getPath());
    } finally {
      // The database is released once the forest is built, whether construction succeeds or
      // throws.
      ConsiaDatabaseFactory.getInstance().release();
    }
  }

  private RandomForest forest(PredictionType type, DataRecords records, String... overrides)
      throws Exception {
    RandomForest forest = newForest(type, overrides);
    forest.buildClassifier(records, null);
    return forest;
  }

  @Test
  public void classifiesAndRanksByTheTrainedClasses() throws Exception {
    RandomForest forest = forest(PredictionType.MOST_LIKELY_APPS, apps());

    assertEquals("mail", forest.classify(new DataRecord(null, "morning", "work", "n1"))
        .getMostLikelyClass());
    assertEquals("music", forest.classify(new DataRecord(null, "evening", "home", "n2"))
        .getMostLikelyClass());
    // The ranked list must start with news, fall in non-increasing probability and sum to 1 within
    // 1e-9.
    List<ProbResults> ranked = forest.classifyRanked(new DataRecord(null, "morning", "home", "n0"));
    assertEquals("news", ranked.get(0).getMostLikelyClass());
    double total = 0;
    for (int i = 0; i < ranked.size(); i++) {
      total += ranked.get(i).getPredictionProbability();
      assertTrue(i == 0 || ranked.get(i - 1).getPredictionProbability()
          >= ranked.get(i).getPredictionProbability());
    }
    assertEquals(1.0, total, 1e-9);
  }

  @Test
  public void twoClassTypeVotesYesOrNo() throws Exception {
    List<DataRecord> records = new ArrayList<DataRecord>();
    for (int i = 0; i < 60; i++) {
      // Every fifth of the 60 records, 12 in all, is "yes" and "moving"; the other 48 are "no" and
      // "still". The w value cycles over three values unrelated to the class.
      records.add(new DataRecord(i % 5 == 0 ? "yes" : "no", i % 5 == 0 ? "moving" : "still",
          "w" + i % 3));
    }
    RandomForest forest = forest(PredictionType.PLACEMOVE, new DataRecords(2, records));

    assertEquals("yes", forest.classify(new DataRecord(null, "moving", "w1")).getMostLikelyClass());
    assertEquals("no", forest.classify(new DataRecord(null, "still", "w1")).getMostLikelyClass());
  }

  @Test
  public void regressesBatteryDrainToTheLeafValues() throws Exception {
    List<DataRecord> records = new ArrayList<DataRecord>();
    for (int i = 0; i < 40; i++) {
      // Even records are 30 with screen_on and odd ones are 5 with screen_off, so a screen_on
      // record should regress to exactly 30.
      records.add(new DataRecord(i % 2 == 0 ? "30" : "5", i % 2 == 0 ? "screen_on" : "screen_off",
          "c" + i % 3));
    }
    RandomForest forest = forest(PredictionType.BATTERYDRAIN, new DataRecords(2, records));

    // The regressed value comes back as the class string and is parsed as a number.
    assertEquals(30.0, Double.parseDouble(
        forest.regress(new DataRecord(null, "screen_on", "c0")).getMostLikelyClass()), 1e-9);
  }

  @Test
  public void savedForestLoadsIntoANewForestWithTheSameAnswers() throws Exception {
    RandomForest forest = forest(PredictionType.MOST_LIKELY_APPS, apps());
    File file = new File(folder.getRoot(), "model.zip");
    FileOutputStream out = new FileOutputStream(file);
    forest.serialise(out);
    out.close();

    RandomForest loaded = newForest(PredictionType.MOST_LIKELY_APPS);
    // The new forest has the settings but no training, so everything it answers comes from the
    // zip.
    loaded.deserialise(new ZipFile(file), PredictionType.MOST_LIKELY_APPS);

    // Ten trees is the count the settings file gives this prediction type; the loops of 10 in
    // other tests rely on the same count.
    assertEquals(10, loaded.getNumTrees());
    // Trees load in any order, so sums may differ in the last bits.
    for (DataRecord record : apps().getRecords()) {
      // Compared as label maps, so equal probabilities listed in another order still match.
      Map<String, Double> expected = byLabel(forest.classifyRanked(record));
      Map<String, Double> actual = byLabel(loaded.classifyRanked(record));
      assertEquals(expected.keySet(), actual.keySet());
      for (String label : expected.keySet()) {
        assertEquals(expected.get(label), actual.get(label), 1e-9);
      }
    }
  }

  @Test
  public void aTreeThatCannotBeReadFailsTheLoad() throws Exception {
    File file = new File(folder.getRoot(), "broken.zip");
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
    // The zip holds one empty entry named as a tree; reading it must end the load with an
    // IOException.
    zip.putNextEntry(new ZipEntry("RandomForestTree0"));
    zip.closeEntry();
    zip.close();

    try {
      newForest(PredictionType.MOST_LIKELY_APPS)
          .deserialise(new ZipFile(file), PredictionType.MOST_LIKELY_APPS);
      fail("a forest without its tree loaded");
    } catch (IOException expected) {
    }
  }

  private static Map<String, Double> byLabel(List<ProbResults> results) {
    // A label appearing twice keeps its last probability.
    Map<String, Double> byLabel = new HashMap<String, Double>();
    for (ProbResults result : results) {
      byLabel.put(result.getMostLikelyClass(), result.getPredictionProbability());
    }
    return byLabel;
  }

  @Test
  public void sameSeedBuildsTheSameForest() throws Exception {
    RandomForest first = forest(PredictionType.MOST_LIKELY_APPS, apps());
    // Same settings and same data: each pair of trees must serialise to identical bytes, so any
    // randomness not fixed by the settings would fail this.
    RandomForest second = forest(PredictionType.MOST_LIKELY_APPS, apps());

    for (int i = 0; i < 10; i++) {
      assertArrayEquals(bytes(first.getTrees().get(i).getTree()),
          bytes(second.getTrees().get(i).getTree()));
    }
  }

  private static byte[] bytes(Tree tree) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Comparing bytes checks whole trees, not just their answers.
    TreeSerialiser.serialise(tree, new DataOutputStream(bytes));
    return bytes.toByteArray();
  }

  @Test
  public void maximumDepthLimitsEveryTree() throws Exception {
    // The deep one first: an override stays stored for the rest of the test.
    RandomForest deep = forest(PredictionType.MOST_LIKELY_APPS, apps());
    RandomForest shallow = forest(PredictionType.MOST_LIKELY_APPS, apps(),
        "RF_MAX_TREE_DEPTH_MOST_LIKELY_APPS", "1");

    int deepest = 0;
    for (int i = 0; i < 10; i++) {
      assertTrue(shallow.getTrees().get(i).getTree().depth() <= 1);
      deepest = Math.max(deepest, deep.getTrees().get(i).getTree().depth());
    }
    // A depth of at least 2 in the unlimited forest shows the limit changed the trees, rather than
    // their being shallow already.
    assertTrue(deepest >= 2);
  }

  @Test
  public void unseenValueStopsAtTheNodeItReaches() {
    Map<String, Short> rootCounts = counts("x", 3, "y", 2);
    Map<String, Short> leafA = counts("x", 3);
    Map<String, Tree> children = new LinkedHashMap<String, Tree>();
    children.put("a", new Tree(leafA));
    children.put("b", new Tree(counts("y", 2)));
    // The root counts x:3 and y:2 and has children under "a" and "b". A record whose value is "a"
    // reaches leaf x:3, while "c", which has no matching child, stops at the root and gets its
    // counts.
    Tree tree = new Tree(1, rootCounts, children);
    TreeIterator iterator = TreeIterator.Factory.create();

    assertEquals(leafA, iterator.passRecordDownTree(tree, new DataRecord(null, "-", "a")));
    assertEquals(rootCounts, iterator.passRecordDownTree(tree, new DataRecord(null, "-", "c")));
  }

  private static Map<String, Short> counts(Object... labelsAndCounts) {
    Map<String, Short> counts = new LinkedHashMap<String, Short>();
    for (int i = 0; i < labelsAndCounts.length; i += 2) {
      // Each count arrives as an Integer and is narrowed to short; a value of another type throws
      // ClassCastException.
      counts.put((String) labelsAndCounts[i], ((Integer) labelsAndCounts[i + 1]).shortValue());
    }
    return counts;
  }

  @Test
  public void dynamicBagKeepsEachClassWithinItsLimits() {
    List<DataRecord> records = new ArrayList<DataRecord>();
    for (int i = 0; i < 100; i++) {
      // 90 "no" records followed by 10 "yes" records, each with a distinct value.
      records.add(new DataRecord(i < 90 ? "no" : "yes", "v" + i));
    }
    DataRecords data = new DataRecords(1, records);

    List<String> labels = new ArrayList<String>();
    for (DataRecord record : Bagger.createDynamicBag(data, 100, 20, 50, new Random(1))
        .getRecords()) {
      labels.add(record.getClassLabel());
    }
    assertEquals(50, Collections.frequency(labels, "no"));
    // Twenty "yes" from ten such records means the dynamic bag draws with replacement; the plain
    // bag returns exactly the size asked for.
    assertEquals(20, Collections.frequency(labels, "yes"));
    assertEquals(60, Bagger.createBag(data, 60, new Random(1)).getRecords().size());
  }
}
