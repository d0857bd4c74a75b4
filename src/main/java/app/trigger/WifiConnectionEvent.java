package app.trigger;

/**
 * Maps each Wi-Fi connection event to its matching TriggerType constant.
 */
public enum WifiConnectionEvent {
  CONNECTED(TriggerType.WIFI_CONNECTED),
  DISCONNECTED(TriggerType.WIFI_DISCONNECTED);

  public final TriggerType triggerType;

  WifiConnectionEvent(TriggerType triggerType) {
    this.triggerType = triggerType;
  }

  public final TriggerType getTriggerType() {
    return this.triggerType;
  }
}
