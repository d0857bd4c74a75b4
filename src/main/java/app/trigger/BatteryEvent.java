package app.trigger;

/**
 * Maps each battery event to its matching ScreenState trigger type.
 */
public enum BatteryEvent {
  OK(ScreenState.BATTERY_OK),
  LOW(ScreenState.BATTERY_LOW);

  public final ScreenState triggerType;

  BatteryEvent(ScreenState triggerType) {
    this.triggerType = triggerType;
  }

  public final ScreenState getTriggerType() {
    return this.triggerType;
  }
}
