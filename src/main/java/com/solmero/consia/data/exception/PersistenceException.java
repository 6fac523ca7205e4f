package com.solmero.consia.data.exception;

/**
 * A failed read or write of the engine's database. The message is never null, because callers pass
 * it straight to {@code android.util.Log}.
 */
public class PersistenceException extends Exception {

  public PersistenceException(String message) {
    super(String.valueOf(message));
  }

  public PersistenceException(String message, Throwable cause) {
    super(String.valueOf(message), cause);
  }
}
