package app.trigger;

/**
 * Maps each Wi-Fi power event to its matching TriggerType constant.
 */
public enum WifiPowerEvent {
  ON(TriggerType.WIFI_ON),
  OFF(TriggerType.WIFI_OFF);

  public final TriggerType triggerType;

  WifiPowerEvent(TriggerType triggerType) {
    this.triggerType = triggerType;
  }

  public final TriggerType getTriggerType() {
    return this.triggerType;
  }
}
