/*
 * Immutable pairing of a language id with a library name, both fixed at construction.
 */
package com.sellania.installer.util;

public class SecondaryLanguage {
  private final String id;
  private final String library;

  public SecondaryLanguage(String id, String library) {
    this.id = id;
    this.library = library;
  }

  public String getId() {
    return id;
  }

  public String getLibrary() {
    return library;
  }

}
