/*
 * Builds one StateTrigger per trigger type, pairing the observer that reports changes with a
 * Condition that is evaluated only when matches() is called. Each condition reads its state fresh
 * on every check, from a repository, the sticky battery broadcast, the power service, the call
 * state or the shutdown observer's last event, so no result is cached. Opposite types such as
 * WIFI_ON and WIFI_OFF share one source and negate the same query. createTriggers then picks
 * triggers out of the resulting map by name.
 */
package app.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import app.measurement.model.ConnectionState;
import app.sdk.core.CellularConnectionListener;
import app.sdk.core.DeviceEventObserver;
import app.sdk.core.LocationChangeHandler;
import app.sdk.core.LocationListenerHandler;
import app.sdk.core.LocationSettingsObserver;
import app.sdk.core.PhoneCallState;
import app.sdk.core.WifiConnectionListener;
import app.sdk.core.domain.location.LocationValidator;
import app.storage.LocationRepository;
import app.storage.LocationSettingsRepository;
import app.storage.NetworkStateRepository;
import e.c.b.e.trigger.Trigger;

/**
 * Gives the trigger for each trigger-type name. There is one trigger per type, bound to the data
 * source that reports its changes; it matches when the device is in that state now. Names of
 * types without a trigger are skipped.
 */
public final class TriggerFactory {

  /**
   * The map is filled once in the constructor and only read afterwards; as an EnumMap, it iterates
   * in the enum's declaration order.
   */
  private final Map<TriggerType, Trigger> triggers = new EnumMap<>(TriggerType.class);

  public TriggerFactory(Context context, NetworkStateRepository networkStateRepository,
      WifiConnectionListener wifi, CellularConnectionListener cellular, DeviceEventObserver power,
      DeviceEventObserver shutdown, DeviceEventObserver battery, DeviceEventObserver screen,
      PhoneCallState call, LocationSettingsObserver locationSettings,
      LocationSettingsRepository locationSettingsRepository, LocationChangeHandler locationChange,
      LocationListenerHandler locationRefresh, LocationRepository locationRepository,
      LocationValidator locationValidator) {
    // The conditions live as long as this factory, so they capture the application context rather
    // than whatever context was passed in.
    Context app = context.getApplicationContext();
    add(TriggerType.WIFI_ON, wifi, networkStateRepository::isWifiEnabled);
    add(TriggerType.WIFI_OFF, wifi, () -> !networkStateRepository.isWifiEnabled());
    add(TriggerType.WIFI_CONNECTED, wifi,
        () -> networkStateRepository.getWiFiConnectionState() == ConnectionState.CONNECTED);
    add(TriggerType.WIFI_DISCONNECTED, wifi,
        () -> networkStateRepository.getWiFiConnectionState() != ConnectionState.CONNECTED);
    add(TriggerType.CELLULAR_CONNECTED, cellular,
        () -> networkStateRepository.getMobileConnectionState() == ConnectionState.CONNECTED);
    add(TriggerType.CELLULAR_DISCONNECTED, cellular,
        () -> networkStateRepository.getMobileConnectionState() != ConnectionState.CONNECTED);
    add(TriggerType.POWER_CONNECTED, power, () -> isPowerConnected(app));
    add(TriggerType.POWER_DISCONNECTED, power, () -> !isPowerConnected(app));
    // This type has no opposite and matches only while the shutdown observer's most recent event
    // is DEVICE_SHUTDOWN itself.
    add(TriggerType.DEVICE_SHUTDOWN, shutdown,
        () -> shutdown.getLastEvent() == TriggerType.DEVICE_SHUTDOWN);
    add(TriggerType.BATTERY_LOW, battery, () -> isBatteryLow(app));
    add(TriggerType.BATTERY_OK, battery, () -> !isBatteryLow(app));
    add(TriggerType.SCREEN_ON, screen, () -> isScreenOn(app));
    add(TriggerType.SCREEN_OFF, screen, () -> !isScreenOn(app));
    add(TriggerType.ON_CALL, call, call::isOnCall);
    add(TriggerType.NOT_ON_CALL, call, () -> !call.isOnCall());
    // Mandatory and optional differ in how a task uses them, not in what they match.
    add(TriggerType.LOCATION_ENABLED_MANDATORY, locationSettings,
        () -> locationSettingsRepository.getSettings().locationEnabled);
    add(TriggerType.LOCATION_ENABLED_OPTIONAL, locationSettings,
        () -> locationSettingsRepository.getSettings().locationEnabled);
    add(TriggerType.LOCATION_DISABLED_MANDATORY, locationSettings,
        () -> !locationSettingsRepository.getSettings().locationEnabled);
    add(TriggerType.LOCATION_DISABLED_OPTIONAL, locationSettings,
        () -> !locationSettingsRepository.getSettings().locationEnabled);
    // The improved and expired types listen to different sources but test complementary conditions
    // on the same last stored location.
    add(TriggerType.LOCATION_HAS_IMPROVED, locationChange,
        () -> locationValidator.isValid(locationRepository.getLastLocation()));
    add(TriggerType.LOCATION_EXPIRED, locationRefresh,
        () -> !locationValidator.isValid(locationRepository.getLastLocation()));
  }

  public List<Trigger> createTriggers(List<String> names) {
    List<Trigger> result = new ArrayList<>();
    // Results follow the order of names. A name must equal an enum constant's name exactly, case
    // included. Because keys are unique, each name adds at most one trigger; a repeated name adds
    // the same instance again, and an unknown name adds nothing.
    for (String name : names) {
      for (Map.Entry<TriggerType, Trigger> entry : triggers.entrySet()) {
        if (entry.getKey().name().equals(name)) {
          result.add(entry.getValue());
        }
      }
    }
    return result;
  }

  /**
   * put replaces any earlier trigger for the type, so a type added twice would keep only the last
   * one.
   */
  private void add(TriggerType triggerType, BaseObserver source, Condition condition) {
    triggers.put(triggerType, new StateTrigger(source, triggerType, condition));
  }

  private static Intent batteryStatus(Context context) {
    // Passing a null receiver registers nothing and returns the current sticky battery intent,
    // which may be null.
    return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
  }

  private static boolean isPowerConnected(Context context) {
    Intent status = batteryStatus(context);
    // EXTRA_PLUGGED is 0 on battery and nonzero for any plug source; a missing extra also reads as
    // 0, so it means not connected.
    return status != null && status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
  }

  /** Low is at or under 15%, the platform's usual warning level. */
  private static boolean isBatteryLow(Context context) {
    Intent status = batteryStatus(context);
    if (status == null) {
      return false;
    }
    int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    // The cross-multiplication avoids integer division. For example, level 30 of scale 200 gives
    // 3000 <= 3000, which is low, while 31 gives 3100, which is not. Missing extras, read as -1,
    // never count as low.
    return level >= 0 && scale > 0 && level * 100 <= scale * 15;
  }

  @SuppressWarnings("deprecation")
  private static boolean isScreenOn(Context context) {
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    // isInteractive exists from API 20; older devices fall back to the deprecated isScreenOn,
    // which is why the warning is suppressed above.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn();
  }

  interface Condition {
    boolean holds();
  }

  /**
   * Each instance holds a fixed type and condition; the source is handed to the Trigger
   * superclass.
   */
  static final class StateTrigger extends Trigger {
    private final TriggerType triggerType;
    private final Condition condition;

    StateTrigger(BaseObserver source, TriggerType triggerType, Condition condition) {
      super(source);
      this.triggerType = triggerType;
      this.condition = condition;
    }

    @Override
    public TriggerType triggerType() {
      return triggerType;
    }

    @Override
    public boolean matches() {
      return condition.holds();
    }
  }
}
