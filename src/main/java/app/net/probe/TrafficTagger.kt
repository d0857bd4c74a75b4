package app.net.probe

import android.annotation.SuppressLint
import android.net.TrafficStats
import app.core.DeviceSdk
import java.util.HashMap

internal class TrafficTagger(private val deviceSdk: DeviceSdk) {
    private val previousTags = HashMap<Long, Int>()

    @SuppressLint("NewApi")
    fun tag(thread: Thread) {
        // getAndSetThreadStatsTag needs Oreo; on older devices both calls do nothing.
        if (deviceSdk.isAtLeastOreo) {
            synchronized(previousTags) {
                // Tag the thread's traffic and remember the previous tag so it can be restored
                previousTags[thread.id] = TrafficStats.getAndSetThreadStatsTag(112233)
            }
        }
    }

    /**
     * Restores the tag the thread had before [tag]
     */
    fun untag(thread: Thread) {
        if (deviceSdk.isAtLeastOreo) {
            synchronized(previousTags) {
                // With no saved tag nothing is restored; removing the entry makes a repeat call do
                // nothing.
                previousTags[thread.id]?.also {
                    TrafficStats.setThreadStatsTag(it)
                    previousTags.remove(thread.id)
                }
            }
        }
    }
}
