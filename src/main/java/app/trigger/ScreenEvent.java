package app.trigger;

/**
 * Maps each screen event to the TriggerType constant it matches.
 */
public enum ScreenEvent {
  SCREEN_ON(TriggerType.SCREEN_ON),
  SCREEN_OFF(TriggerType.SCREEN_OFF);

  public final TriggerType triggerType;

  ScreenEvent(TriggerType triggerType) {
    this.triggerType = triggerType;
  }

  public final TriggerType getTriggerType() {
    return this.triggerType;
  }
}
