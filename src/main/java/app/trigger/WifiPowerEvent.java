package app.trigger;

/**
 * Maps each Wi-Fi power event to its matching ScreenState trigger.
 */
public enum WifiPowerEvent {
  ON(ScreenState.WIFI_ON),
  OFF(ScreenState.WIFI_OFF);

  public final ScreenState triggerType;

  WifiPowerEvent(ScreenState triggerType) {
    this.triggerType = triggerType;
  }

  public final ScreenState getTriggerType() {
    return this.triggerType;
  }
}
