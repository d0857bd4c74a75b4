package app.trigger;

/**
 * Maps each power connection event to its matching TriggerType constant.
 */
public enum PowerConnectionEvent {
  CONNECTED(TriggerType.POWER_CONNECTED),
  DISCONNECTED(TriggerType.POWER_DISCONNECTED);

  public final TriggerType triggerType;

  PowerConnectionEvent(TriggerType triggerType) {
    this.triggerType = triggerType;
  }

  public final TriggerType getTriggerType() {
    return this.triggerType;
  }
}
