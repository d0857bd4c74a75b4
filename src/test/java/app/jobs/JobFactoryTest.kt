/*
 * Checks that the factory builds, for every JobType name, a job whose jobName equals that name,
 * and builds null for a name outside the enum.
 */
package app.jobs

import app.core.ApplicationFlags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JobFactoryTest {

    @Test
    fun everyJobTypeBuildsTheJobOfItsNameAndOtherNamesNone() {
        ApplicationFlags.attach(RuntimeEnvironment.getApplication())
        // Replaces the scheduler on ApplicationFlags before the factory is built from it.
        TestJobs.recordingScheduler(ApplicationFlags)
        val factory = JobFactory(ApplicationFlags)

        val names = JobType.values().map { factory.createJobByName(it.name)?.jobName }

        // Comparing whole lists checks all types at once; a null in the list shows which type
        // built nothing.
        assertEquals(JobType.values().map { it.name }, names)
        assertNull(factory.createJobByName("PING"))
    }
}
