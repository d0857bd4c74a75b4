package app.trigger;

/**
 * Maps each call event to its matching ScreenState trigger type.
 */
public enum CallEvent {
  ON_CALL(ScreenState.ON_CALL),
  NOT_ON_CALL(ScreenState.NOT_ON_CALL);

  public final ScreenState triggerType;

  CallEvent(ScreenState triggerType) {
    this.triggerType = triggerType;
  }

  public final ScreenState getTriggerType() {
    return this.triggerType;
  }
}
