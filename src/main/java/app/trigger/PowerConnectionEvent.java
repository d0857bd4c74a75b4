package app.trigger;

/**
 * Maps each power connection event to its matching ScreenState trigger.
 */
public enum PowerConnectionEvent {
  CONNECTED(ScreenState.POWER_CONNECTED),
  DISCONNECTED(ScreenState.POWER_DISCONNECTED);

  public final ScreenState triggerType;

  PowerConnectionEvent(ScreenState triggerType) {
    this.triggerType = triggerType;
  }

  public final ScreenState getTriggerType() {
    return this.triggerType;
  }
}
