// Stand-in for com.google.firebase.components.Component (Firebase components; not served by the
// registry here), with just the members SdkUtils uses.
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.List;

public final class Component<T> {
  private final Class<T> anInterface;
  private final List<Dependency> dependencies;
  private final ComponentFactory<T> factory;

  private Component(Class<T> anInterface, List<Dependency> dependencies,
      ComponentFactory<T> factory) {
    this.anInterface = anInterface;
    this.dependencies = dependencies;
    this.factory = factory;
  }

  /** A builder of a component that contributes to a set of T. */
  public static <T> Builder<T> intoSetBuilder(Class<T> anInterface) {
    return new Builder<>(anInterface);
  }

  public static final class Builder<T> {
    private final Class<T> anInterface;
    private final List<Dependency> dependencies = new ArrayList<>();
    private ComponentFactory<T> factory;

    private Builder(Class<T> anInterface) {
      this.anInterface = anInterface;
    }

    /**
     * Unlike Firebase, no check rejects a null dependency or one on this interface.
     */
    public Builder<T> add(Dependency dependency) {
      dependencies.add(dependency);
      return this;
    }

    public Builder<T> factory(ComponentFactory<T> value) {
      factory = value;
      return this;
    }

    public Component<T> build() {
      if (factory == null) {
        throw new IllegalStateException("Missing required property: factory.");
      }
      return new Component<>(anInterface, new ArrayList<>(dependencies), factory);
    }
  }
}
