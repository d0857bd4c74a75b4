// Stand-in for com.google.firebase.components.ComponentContainer (Firebase components; not served
// by the registry here).
package com.google.firebase.components;

public interface ComponentContainer {
  <T> T get(Class<T> anInterface);
}
