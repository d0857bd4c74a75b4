package app.trigger;

/**
 * Four constants, one for each pairing of enabled or disabled with mandatory or optional, each
 * mapped to the same-named TriggerType.
 */
public enum LocationEnabledEvent {
  LOCATION_ENABLED_MANDATORY(TriggerType.LOCATION_ENABLED_MANDATORY),
  LOCATION_ENABLED_OPTIONAL(TriggerType.LOCATION_ENABLED_OPTIONAL),
  LOCATION_DISABLED_MANDATORY(TriggerType.LOCATION_DISABLED_MANDATORY),
  LOCATION_DISABLED_OPTIONAL(TriggerType.LOCATION_DISABLED_OPTIONAL);

  public final TriggerType triggerType;

  LocationEnabledEvent(TriggerType triggerType) {
    this.triggerType = triggerType;
  }

  public final TriggerType getTriggerType() {
    return this.triggerType;
  }
}
