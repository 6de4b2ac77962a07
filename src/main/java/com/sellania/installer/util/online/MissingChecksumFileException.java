/*
 * Checked exception signalling that a file cannot be judged because the checksum it must be
 * compared against is absent. Its constructors pass straight through to the standard Exception
 * forms.
 */
package com.sellania.installer.util.online;

public class MissingChecksumFileException extends Exception {

  private static final long serialVersionUID = 1L;

  public MissingChecksumFileException() {
    super();
  }

  public MissingChecksumFileException(String message, Throwable cause, boolean enableSuppression,
      boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

  public MissingChecksumFileException(String message, Throwable cause) {
    super(message, cause);
  }

  public MissingChecksumFileException(String message) {
    super(message);
  }

  public MissingChecksumFileException(Throwable cause) {
    super(cause);
  }

}
