package app.trigger;

/**
 * Maps each cellular connection event to its matching TriggerType constant.
 */
public enum CellularConnectionEvent {
  CONNECTED(TriggerType.CELLULAR_CONNECTED),
  DISCONNECTED(TriggerType.CELLULAR_DISCONNECTED);

  public final TriggerType triggerType;

  CellularConnectionEvent(TriggerType triggerType) {
    this.triggerType = triggerType;
  }

  public final TriggerType getTriggerType() {
    return this.triggerType;
  }
}
