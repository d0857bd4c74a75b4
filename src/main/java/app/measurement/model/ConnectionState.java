/*
 * Names three connection states: connected, disconnected and unknown.
 */
package app.measurement.model;

public enum ConnectionState {
  CONNECTED,
  DISCONNECTED,
  UNKNOWN;
}
