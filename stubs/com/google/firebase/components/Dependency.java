// Stand-in for com.google.firebase.components.Dependency (Firebase components; not served by the
// registry here), with just the members SdkUtils uses.
package com.google.firebase.components;

public final class Dependency {
  private final Class<?> anInterface;

  private Dependency(Class<?> anInterface) {
    this.anInterface = anInterface;
  }

  public static Dependency required(Class<?> anInterface) {
    return new Dependency(anInterface);
  }
}
