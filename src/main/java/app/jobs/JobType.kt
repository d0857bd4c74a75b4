package app.jobs

/**
 * The job names a task config may list. JobFactory.createJobForType dispatches on the ordinal, so
 * the order of the constants is fixed.
 */
enum class JobType {
    CONFIG_UPDATE,
    CORE,
    DAILY,
    DOWNLOAD_SPEED,
    UPLOAD_SPEED,
    LATENCY,
    SEND_RESULTS,
    SEND_DAILY_RESULTS,
    CONNECTIVITY_CHECK,
    NO_CONNECTIVITY_CHECK,
    CONNECTIVITY_RECHECK,
    UDP,
    VIDEO,
    NEW_VIDEO,
    PUBLIC_IP,
    REFLECTION,
    TRACEROUTE,
    /**
     * New constants belong after this one; inserting one earlier shifts every later ordinal.
     */
    NETWORK_CHANGE;

    companion object {
        /**
         * The constant with exactly this name, or null for a name no job has.
         */
        fun fromName(name: String): JobType? = values().firstOrNull { it.name == name }
    }
}
