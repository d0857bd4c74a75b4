package app.trigger;

/**
 * Maps improved and expired location events to their same-named TriggerType constants.
 */
public enum LocationImprovementEvent {
  LOCATION_HAS_IMPROVED(TriggerType.LOCATION_HAS_IMPROVED),
  LOCATION_EXPIRED(TriggerType.LOCATION_EXPIRED);

  public final TriggerType triggerType;

  LocationImprovementEvent(TriggerType triggerType) {
    this.triggerType = triggerType;
  }

  public final TriggerType getTriggerType() {
    return this.triggerType;
  }
}
