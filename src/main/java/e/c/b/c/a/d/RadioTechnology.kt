package e.c.b.c.a.d

/**
 * Radio technology family of a telephony network type.
 */
enum class RadioTechnology {
    GSM,
    WCDMA,
    CDMA,
    EVDO,
    LTE,
    /**
     * Fallback for network types outside the five families above.
     */
    UNKNOWN
}
