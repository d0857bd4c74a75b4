/*
 * Immutable value object holding nine location-request settings: freshness, timeouts, request
 * interval and count, and an age method code. It has no behaviour beyond value equality, a hash
 * built the usual 31-multiplier way from all fields, and a readable toString, so two configs with
 * equal fields are interchangeable as map keys or in comparisons.
 */
package app.measurement.model;

import app.text.TextHelpers;

public final class LocationConfig {

  public final long freshnessTimeInMillis;

  public final long distanceFreshnessInMeters;

  public final long newLocationTimeoutInMillis;

  public final long newLocationForegroundTimeoutInMillis;

  public final long locationRequestExpirationDurationMillis;

  public final long locationRequestUpdateIntervalMillis;

  public final int locationRequestNumberUpdates;

  public final long locationRequestUpdateFastestIntervalMillis;

  /**
   * An int code stored unchanged; nothing here checks its range.
   */
  public final int locationAgeMethod;

  public LocationConfig(long freshnessTimeInMillis, long distanceFreshnessInMeters,
      long newLocationTimeoutInMillis, long newLocationForegroundTimeoutInMillis,
      long locationRequestExpirationDurationMillis, long locationRequestUpdateIntervalMillis,
      int locationRequestNumberUpdates, long locationRequestUpdateFastestIntervalMillis,
      int locationAgeMethod) {
    this.freshnessTimeInMillis = freshnessTimeInMillis;
    this.distanceFreshnessInMeters = distanceFreshnessInMeters;
    this.newLocationTimeoutInMillis = newLocationTimeoutInMillis;
    this.newLocationForegroundTimeoutInMillis = newLocationForegroundTimeoutInMillis;
    this.locationRequestExpirationDurationMillis = locationRequestExpirationDurationMillis;
    this.locationRequestUpdateIntervalMillis = locationRequestUpdateIntervalMillis;
    this.locationRequestNumberUpdates = locationRequestNumberUpdates;
    this.locationRequestUpdateFastestIntervalMillis = locationRequestUpdateFastestIntervalMillis;
    this.locationAgeMethod = locationAgeMethod;
  }

  @Override
  public boolean equals(Object other) {
    // Returns true for the same instance, otherwise only for another LocationConfig whose nine
    // fields all match exactly; null and other types fail the instanceof test and reach false.
    if (this != other) {
      if (other instanceof LocationConfig) {
        LocationConfig that = (LocationConfig) other;
        if (this.freshnessTimeInMillis == that.freshnessTimeInMillis
            && this.distanceFreshnessInMeters == that.distanceFreshnessInMeters
            && this.newLocationTimeoutInMillis == that.newLocationTimeoutInMillis
            && this.newLocationForegroundTimeoutInMillis == that.newLocationForegroundTimeoutInMillis
            && this.locationRequestExpirationDurationMillis == that.locationRequestExpirationDurationMillis
            && this.locationRequestUpdateIntervalMillis == that.locationRequestUpdateIntervalMillis
            && this.locationRequestNumberUpdates == that.locationRequestNumberUpdates
            && this.locationRequestUpdateFastestIntervalMillis
            == that.locationRequestUpdateFastestIntervalMillis
            && this.locationAgeMethod == that.locationAgeMethod) {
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
    // Each long is folded to an int by XORing its high 32 bits into its low 32, as Long.hashCode
    // does; for example 5000 has zero high bits and hashes to 5000.
    long bits = this.freshnessTimeInMillis;
    int freshnessHash = (int) (bits ^ bits >>> 32);
    bits = this.distanceFreshnessInMeters;
    int distanceHash = (int) (bits ^ bits >>> 32);
    bits = this.newLocationTimeoutInMillis;
    int timeoutHash = (int) (bits ^ bits >>> 32);
    bits = this.newLocationForegroundTimeoutInMillis;
    int foregroundTimeoutHash = (int) (bits ^ bits >>> 32);
    bits = this.locationRequestExpirationDurationMillis;
    int expirationHash = (int) (bits ^ bits >>> 32);
    bits = this.locationRequestUpdateIntervalMillis;
    int intervalHash = (int) (bits ^ bits >>> 32);
    // bits now holds the fastest interval, folded inline in the return so it enters the hash
    // between the update count and the age method, matching declaration order; changing this order
    // changes every hash value.
    bits = this.locationRequestUpdateFastestIntervalMillis;
    // Combines the nine field hashes as h = h * 31 + next, starting from the freshness hash; on
    // overflow the int simply wraps, which is allowed for hash codes. For all-zero fields the
    // result is 0.
    return (
        ((
            ((
                ((
                    ((
                        (freshnessHash * 31 + distanceHash) * 31
                        + timeoutHash) * 31 + foregroundTimeoutHash) * 31 + expirationHash) * 31
                    + intervalHash) * 31 + this.locationRequestNumberUpdates) * 31
            + (int) (
                bits
                ^ bits >>> 32)) * 31
        + this.locationAgeMethod)));
  }

  @Override
  public String toString() {
    // Appends every field label and value in declaration order, then hands the builder, the age
    // method and the closing parenthesis to TextHelpers.appendIntAndString to finish the string.
    return
        TextHelpers.appendIntAndString(
            TextHelpers.newBuilder("LocationConfig(freshnessTimeInMillis=").append(this.freshnessTimeInMillis)
                .append(", distanceFreshnessInMeters=").append(this.distanceFreshnessInMeters)
                .append(", newLocationTimeoutInMillis=").append(this.newLocationTimeoutInMillis)
                .append(", newLocationForegroundTimeoutInMillis=").append(this.newLocationForegroundTimeoutInMillis)
                .append(", locationRequestExpirationDurationMillis=")
                .append(this.locationRequestExpirationDurationMillis)
                .append(", locationRequestUpdateIntervalMillis=").append(this.locationRequestUpdateIntervalMillis)
                .append(", locationRequestNumberUpdates=").append(this.locationRequestNumberUpdates)
                .append(", locationRequestUpdateFastestIntervalMillis=")
                .append(this.locationRequestUpdateFastestIntervalMillis)
                .append(", locationAgeMethod="),
            this.locationAgeMethod, ")");
  }
}
