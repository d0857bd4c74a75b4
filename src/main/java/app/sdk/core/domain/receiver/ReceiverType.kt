package app.sdk.core.domain.receiver

/**
 * The kinds of broadcast receiver the SDK registers at run time, one per group of triggers.
 */
enum class ReceiverType {
    /**
     * Each value needs its branch in ReceiverFactory.create.
     */
    WIFI_STATE,
    CELLULAR_STATE,
    POWER_STATE,
    DEVICE_SHUTDOWN,
    BATTERY_STATE,
    SCREEN_STATE,
    CALL_STATE
}
