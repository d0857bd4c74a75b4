package app.measure.task;

import app.measurement.model.DeviceLocation;
import app.sdk.core.domain.location.LocationValidator;
import app.storage.LocationRepository;

public final class DelayedCheckTask
    implements Runnable {

  public final LocationValidator owner;

  public final DeviceLocation request;

  @Override
  public final void run() {
    // Without coordinates the validator is never asked, and the location counts as invalid.
    boolean valid = request.hasCoordinates() && owner.isValid(request);
    boolean shouldNotify = !valid;
    if (shouldNotify) {
      // With no listener set, an invalid location goes unreported.
      LocationRepository.LocationListener listener = owner.listener;
      if (listener != null) {
        listener.onLocationUnavailable();
      }
    }

  }

  public DelayedCheckTask(LocationValidator owner, DeviceLocation request) {
    this.owner = owner;
    this.request = request;
  }
}
