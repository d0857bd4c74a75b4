package app.storage

/**
 * What one job of a task run leaves for the task's later jobs: the host and IP it measured against.
 */
interface SharedJobDataRepository {
    /**
     * Overwrites whatever was saved for any task. getHost returns it only for this task's id.
     */
    fun saveHost(taskId: Long, host: String)

    fun saveIp(taskId: Long, ip: String)

    /**
     * The host last saved for this task, or null when the last one saved was another task's.
     */
    fun getHost(taskId: Long): String?

    fun getIp(taskId: Long): String?
}
