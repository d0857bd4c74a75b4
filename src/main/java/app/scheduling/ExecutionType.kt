package app.scheduling

/**
 * What the SDK service is asked to do; sent by name under the bundle key "EXECUTION_TYPE".
 */
enum class ExecutionType {
    /**
     * Values travel by name, so renaming one breaks bundles still carrying the old name.
     */
    INITIALIZE,
    INITIALISE_SDK,
    INITIALISE_TASKS,
    START,
    SCHEDULE_TASK,
    RESCHEDULE_TASKS,
    RESET_TASKS,
    END,
    STOP_MONITORING,
    TERMINATE,
    FACTORY_RESET,
    ENABLE_COLLECTION,
    ENABLE_TRACKING,
    DISABLE_TRACKING,
    ENABLE_SDK,
    DISABLE_SDK,
    SET_APP_VISIBILITY
}
