/*
 * Acts as the process-wide ServiceLocator and lazily builds a few shared objects on first request.
 * crashReporter() creates and caches one CrashReporterImpl from the application context and the
 * secrets initialiser, and onNewApplication drops that cache so the next call builds a fresh one.
 * getBinderFactory() builds a BinderFactory once from the date-time repository and the two video
 * mappers. It stores the mappers in their own fields, so later readers see the same instances the
 * factory holds. The get, getInstance, instance and locator accessors all return this same object.
 */
package app.core

import e.c.b.g.binder.BinderFactory
import app.common.crash.CrashReporter
import e.c.b.e.database.JobResultTableRow
import e.c.b.e.database.RecordInput
import app.measurement.model.Record
import app.result.json.Mapper
import app.result.json.VideoResourceMapper
import app.result.json.VideoTestDataMapper
import app.sdk.crash.CrashReporterImpl
import app.storage.TaskRepositoryContract

object ApplicationFlags : ServiceLocator() {
    @JvmField
    var binderFactory: BinderFactory? = null

    var videoResourceMapper: VideoResourceMapper? = null

    var videoTestDataMapper: VideoTestDataMapper? = null

    var taskRecordMapper: Mapper<in RecordInput, Record>? = null

    var jobResultRecordMapper: Mapper<in JobResultTableRow, Record>? = null

    var taskRecordsRepository: TaskRepositoryContract? = null

    /**
     * Synchronized so that concurrent first calls do not each build their own reporter.
     */
    @Synchronized
    override fun crashReporter(): CrashReporter {
        if (cachedCrashReporter == null) {
            cachedCrashReporter = CrashReporterImpl(
                context = applicationContext(),
                secretsInitialiser = secretsInitialiser()
            )
        }
        return cachedCrashReporter!!
    }

    fun getBinderFactory(): BinderFactory {
        // A factory already assigned through the public field is returned as it is, and the mapper
        // fields are then left unchecked.
        if (binderFactory == null) {
            val dateTimeRepository = dateTimeRepository()

            // Need to create test data mapper
            if (videoTestDataMapper == null) {
                videoTestDataMapper = VideoTestDataMapper()
            }
            val testDataMapper = videoTestDataMapper as VideoTestDataMapper

            // Need to create resource mapper
            if (videoResourceMapper == null) {
                videoResourceMapper = VideoResourceMapper()
            }
            val resourceMapper = videoResourceMapper as VideoResourceMapper

            binderFactory = BinderFactory(
                dateTimeRepository,
                testDataMapper,
                resourceMapper
            )
        }

        return binderFactory as BinderFactory
    }
    var cachedCrashReporter: CrashReporter? = null

    override fun onNewApplication() {
        cachedCrashReporter = null
    }

    fun get() = this

    fun getInstance() = this

    val instance: ApplicationFlags
        @JvmName("instance") get() = this

    val locator: ServiceLocator
        get() = this
}
