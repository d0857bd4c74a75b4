// Stand-in for com.google.firebase.platforminfo.LibraryVersion (firebase-common; not served by the
// registry here). Public here, package-private in the library.
package com.google.firebase.platforminfo;

public final class LibraryVersion {
  private final String libraryName;
  private final String version;

  private LibraryVersion(String libraryName, String version) {
    this.libraryName = libraryName;
    this.version = version;
  }

  public static LibraryVersion create(String libraryName, String version) {
    return new LibraryVersion(libraryName, version);
  }
}
