package com.solmero.consia.ml.data.builder;

import com.solmero.consia.algs.predict.property.PropertyManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thread pools for model work, sized by the number of cores.
 */
public final class ModelThreadPool {

  private ModelThreadPool() {
  }

  /**
   * The property gives threads per core; the result is at least one thread.
   */
  public static int getThreadsByCoreProperty(String propertyName, PropertyManager properties) {
    long threads =
        properties.getLongProperty(propertyName) * Runtime.getRuntime().availableProcessors();
    return (int) Math.max(1, threads);
  }

  public static ExecutorService createThreadPool(int threads) {
    return Executors.newFixedThreadPool(threads);
  }
}
