/*
 * Immutable record of three device location flags, compared and hashed by value and printed with
 * all three fields.
 */
package app.measurement.model;

public final class LocationSettings {

  public final boolean locationEnabled;

  public final boolean gpsUsable;

  public final boolean networkPresent;

  public LocationSettings(boolean locationEnabled, boolean gpsUsable, boolean networkPresent) {
    this.locationEnabled = locationEnabled;
    this.gpsUsable = gpsUsable;
    this.networkPresent = networkPresent;
  }

  // Bits of mask mark the arguments that fall back to false
  public LocationSettings(boolean locationEnabled, boolean gpsUsable, boolean networkPresent, int mask) {
    // Bit 1 clears locationEnabled, bit 2 gpsUsable and bit 4 networkPresent; for example mask 5
    // with all arguments true leaves only gpsUsable true.
    this(
        (mask & 1) != 0 ? false : locationEnabled,
        (mask & 2) != 0 ? false : gpsUsable,
        (mask & 4) != 0 ? false : networkPresent
    );
  }

  public LocationSettings() {
    // Mask 7 sets all three bits, so every flag is false, the same as the arguments passed.
    this(false, false, false, 7);
  }

  @Override
  public boolean equals(Object other) {
    if (this != other) {
      if (other instanceof LocationSettings) {
        LocationSettings that = (LocationSettings) other;
        if (this.locationEnabled == that.locationEnabled
            && this.gpsUsable == that.gpsUsable
            && this.networkPresent == that.networkPresent) {
          return true;
        }
      }

      return false;
    } else {
      return true;
    }
  }

  @Override
  public int hashCode() {
    byte enabledHash = this.locationEnabled ? (byte) 1 : 0;
    byte gpsHash = this.gpsUsable ? (byte) 1 : 0;
    byte networkHash = this.networkPresent ? (byte) 1 : 0;
    // Each flag counts as 1 or 0 and the three are combined base 31, giving values from 0 to 993;
    // all three true gives 993.
    return (enabledHash * 31 + gpsHash) * 31 + networkHash;
  }

  @Override
  public String toString() {
    return
        "LocationSettings(locationEnabled=" + this.locationEnabled + ", gpsUsable=" + this.gpsUsable
        + ", networkPresent=" + this.networkPresent + ")";
  }
}
