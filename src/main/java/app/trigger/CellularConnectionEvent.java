package app.trigger;

/**
 * Maps each cellular connection event to its matching ScreenState trigger.
 */
public enum CellularConnectionEvent {
  CONNECTED(ScreenState.CELLULAR_CONNECTED),
  DISCONNECTED(ScreenState.CELLULAR_DISCONNECTED);

  public final ScreenState triggerType;

  CellularConnectionEvent(ScreenState triggerType) {
    this.triggerType = triggerType;
  }

  public final ScreenState getTriggerType() {
    return this.triggerType;
  }
}
