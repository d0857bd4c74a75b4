package app.trigger;

/**
 * Maps each Wi-Fi connection event to its matching ScreenState trigger.
 */
public enum WifiConnectionEvent {
  CONNECTED(ScreenState.WIFI_CONNECTED),
  DISCONNECTED(ScreenState.WIFI_DISCONNECTED);

  public final ScreenState triggerType;

  WifiConnectionEvent(ScreenState triggerType) {
    this.triggerType = triggerType;
  }

  public final ScreenState getTriggerType() {
    return this.triggerType;
  }
}
