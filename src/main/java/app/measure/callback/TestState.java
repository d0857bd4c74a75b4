/*
 * Names five test states: ready, started, stopped, finished and error.
 */
package app.measure.callback;

public enum TestState {
  READY,
  STARTED,
  STOPPED,
  FINISHED,
  ERROR;

}
