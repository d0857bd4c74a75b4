package app.trigger;

/**
 * Maps each battery event to the TriggerType constant it matches.
 */
public enum BatteryEvent {
  OK(TriggerType.BATTERY_OK),
  LOW(TriggerType.BATTERY_LOW);

  public final TriggerType triggerType;

  BatteryEvent(TriggerType triggerType) {
    this.triggerType = triggerType;
  }

  public final TriggerType getTriggerType() {
    return this.triggerType;
  }
}
