package app.trigger;

/**
 * Maps each call event to the TriggerType constant it matches.
 */
public enum CallEvent {
  ON_CALL(TriggerType.ON_CALL),
  NOT_ON_CALL(TriggerType.NOT_ON_CALL);

  public final TriggerType triggerType;

  CallEvent(TriggerType triggerType) {
    this.triggerType = triggerType;
  }

  public final TriggerType getTriggerType() {
    return this.triggerType;
  }
}
