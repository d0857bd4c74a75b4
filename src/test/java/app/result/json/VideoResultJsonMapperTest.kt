/*
 * Checks that VideoResultJsonMapper's toJson and fromJson undo each other for both
 * VideoResultRecord variants, a full item and a progress record.
 */
package app.result.json

import app.jobs.results.VideoResultRecord
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class VideoResultJsonMapperTest {

    private val mapper = VideoResultJsonMapper()

    /**
     * Converting to a string and parsing a new JSONObject makes fromJson read parsed text rather
     * than the object that toJson built.
     */
    private fun storedAndRead(record: VideoResultRecord) =
        mapper.fromJson(JSONObject(mapper.toJson(record).toString()))

    @Test
    fun storedVideoResultsReadBackUnchanged() {
        val item = VideoResultRecord.VideoResultItem(
            7, 42, "task", "NEW_VIDEO", "https://data.test", 1_700_000_000_000,
            120, 450, 900, 2, -1, -1, "[]", "{}", "HOSTED", "", "https://video.test/a.mp4", 30_000,
            true, "HD", false, "video.test", "127.0.0.1", 31_000, 2_500_000, "video/mp4", 1280, 720,
            "avc1", 100, 40, 0.45, 0.03, 29.5, 720, 1, 2, "[1,2]", -1, 30_000
        )
        val progress = VideoResultRecord.Progress(8, 42, "task", "NEW_VIDEO", "https://data.test", 5, 12_000, 30_000)

        assertEquals(item, storedAndRead(item))
        assertEquals(progress, storedAndRead(progress))
    }
}
