/*
 * Runnable that checks one stored location against a LocationValidator and, when the check fails,
 * tells the validator's listener that the location is unavailable.
 */
package app.measure.task;

import app.measurement.model.DeviceLocation;
import app.sdk.core.domain.location.LocationValidator;
import app.storage.LocationRepository;

public final class DelayedCheckTask
    implements Runnable {

  public final LocationValidator validator;

  public final DeviceLocation location;

  @Override
  public final void run() {
    // A location without coordinates fails at once, so isValid is never called for it.
    boolean valid = location.hasCoordinates() && validator.isValid(location);
    boolean shouldNotify = !valid;
    if (shouldNotify) {
      LocationRepository.LocationListener listener = validator.listener;
      if (listener != null) {
        listener.onLocationUnavailable();
      }
    }

  }

  public DelayedCheckTask(LocationValidator validator, DeviceLocation location) {
    this.validator = validator;
    this.location = location;
  }
}
