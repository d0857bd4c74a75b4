/*
 * Declares a location measurement source with settings, last location, start and stop, reporting
 * through a listener that takes text messages and DeviceLocation results.
 */
package app.measure;

import app.measurement.model.DeviceLocation;
import app.measurement.model.LocationSettings;

public interface MeasurementController {

  LocationSettings getSettings();

  void setCallback(MeasurementController.MeasurementListener listener);

  void start();

  DeviceLocation getLastLocation();

  void stop();

  interface MeasurementListener {

    void onMessage(String message);

    void onResult(DeviceLocation location);
  }
}
