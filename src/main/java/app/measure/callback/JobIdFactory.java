package app.measure.callback;

/**
 * Final class that declares no fields, constructors or methods.
 */
public final class JobIdFactory {
}
