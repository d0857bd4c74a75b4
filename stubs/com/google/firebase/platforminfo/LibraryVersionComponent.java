// Stand-in for com.google.firebase.platforminfo.LibraryVersionComponent (firebase-common; not served
// by the registry here), with just the member SdkUtils uses.
package com.google.firebase.platforminfo;

public final class LibraryVersionComponent {
  private LibraryVersionComponent() {}

  /** Reads a library's version from a context, say its package info. */
  public interface VersionExtractor<T> {
    String extract(T context);
  }
}
