package app.sdk.core

import app.service.keyvalue.KeyValueStore
import app.storage.SharedJobDataRepository

/**
 * Keeps only the last host and the last IP, each with the id of the task that saved it.
 */
class SharedJobDataStore(private val keyValueStore: KeyValueStore) : SharedJobDataRepository {

    override fun saveHost(taskId: Long, host: String) = save("shared_job_host", taskId, host)

    override fun saveIp(taskId: Long, ip: String) = save("shared_job_ip", taskId, ip)

    override fun getHost(taskId: Long) = read("shared_job_host", taskId)

    override fun getIp(taskId: Long) = read("shared_job_ip", taskId)

    @Synchronized
    private fun save(key: String, taskId: Long, value: String) {
        // Each key keeps one task id, so a save by another task replaces both the owner and the
        // value.
        keyValueStore.putLong("${key}_task_id", taskId)
        keyValueStore.store(key, value)
    }

    /**
     * Null when a different task saved last or nothing was saved, so one task never reads
     * another's host or IP.
     */
    @Synchronized
    private fun read(key: String, taskId: Long): String? =
        if (keyValueStore.getLong("${key}_task_id", -1L) == taskId) keyValueStore.getString(key, null) else null
}
