package app.trigger;

/**
 * Maps improved and expired location events to their same-named ScreenState triggers.
 */
public enum LocationImprovementEvent {
  LOCATION_HAS_IMPROVED(ScreenState.LOCATION_HAS_IMPROVED),
  LOCATION_EXPIRED(ScreenState.LOCATION_EXPIRED);

  public final ScreenState triggerType;

  LocationImprovementEvent(ScreenState triggerType) {
    this.triggerType = triggerType;
  }

  public final ScreenState getTriggerType() {
    return this.triggerType;
  }
}
