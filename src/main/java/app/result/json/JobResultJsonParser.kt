/*
 * Parses a JSON string into a UdpPacketResult. Header fields are read under lowercase keys and
 * packet fields under upper-case keys. Every field uses a required getter, so a missing or wrongly
 * typed key makes org.json throw JSONException instead of filling in a default.
 */
package app.result.json

import app.jobs.results.UdpPacketResult
import org.json.JSONObject

internal class JobResultJsonParser : InverseConverter<UdpPacketResult, String> {

    override fun convertBack(input: String): UdpPacketResult {
        // Throws JSONException when the input is not a valid JSON object.
        val json = JSONObject(input)

        // The test id is stored as a string and turned back into bytes with Kotlin's default UTF-8
        // charset.
        return UdpPacketResult(
            id = json.getLong("id"),
            taskId = json.getLong("task_id"),
            taskName = json.getString("task_name"),
            jobType = json.getString("job_type"),
            dataEndpoint = json.getString("data_endpoint"),
            timeOfResult = json.getLong("time_of_result"),
            isSendingResult = json.getBoolean("JOB_RESULT_KEY_IS_SENDING_RESULT"),
            payloadLength = json.getInt("JOB_RESULT_PAYLOAD_LENGTH"),
            echoFactor = json.getInt("JOB_RESULT_ECHO_FACTOR"),
            sequenceNumber = json.getInt("JOB_RESULT_SEQUENCE_NUMBER"),
            echoSequenceNumber = json.getInt("JOB_RESULT_ECHO_SEQUENCE_NUMBER"),
            elapsedSendTime = json.getLong("JOB_RESULT_ELAPSED_SEND_TIME"),
            elapsedReceivedTime = json.getLong("JOB_RESULT_ELAPSED_RECEIVED_TIME"),
            sendTime = json.getLong("JOB_RESULT_SEND_TIME"),
            testId = json.getString("JOB_RESULT_TEST_ID").toByteArray(),
            url = json.getString("JOB_RESULT_URL"),
            testName = json.getString("JOB_RESULT_TEST_NAME")
        )
    }

}
