package app.trigger;

/**
 * Maps each screen event to its matching ScreenState trigger type.
 */
public enum ScreenEvent {
  SCREEN_ON(ScreenState.SCREEN_ON),
  SCREEN_OFF(ScreenState.SCREEN_OFF);

  public final ScreenState triggerType;

  ScreenEvent(ScreenState triggerType) {
    this.triggerType = triggerType;
  }

  public final ScreenState getTriggerType() {
    return this.triggerType;
  }
}
