package app.trigger;

/**
 * Four constants, one for each pairing of enabled or disabled with mandatory or optional, each
 * mapped to the same-named ScreenState.
 */
public enum LocationEnabledEvent {
  LOCATION_ENABLED_MANDATORY(ScreenState.LOCATION_ENABLED_MANDATORY),
  LOCATION_ENABLED_OPTIONAL(ScreenState.LOCATION_ENABLED_OPTIONAL),
  LOCATION_DISABLED_MANDATORY(ScreenState.LOCATION_DISABLED_MANDATORY),
  LOCATION_DISABLED_OPTIONAL(ScreenState.LOCATION_DISABLED_OPTIONAL);

  public final ScreenState triggerType;

  LocationEnabledEvent(ScreenState triggerType) {
    this.triggerType = triggerType;
  }

  public final ScreenState getTriggerType() {
    return this.triggerType;
  }
}
