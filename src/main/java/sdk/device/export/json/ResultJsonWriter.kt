package sdk.device.export.json

import app.speedtest.control.result.ResultDetails
import org.json.JSONObject
import java.io.File

/**
 * Turns speed test results into JSON and, when given a file, appends each as one line to it.
 */
class ResultJsonWriter(private val target: File?) {

    fun toJson(result: ResultDetails): JSONObject = JSONObject()
        .put("time", result.time)
        .put("latency_ms", result.latency)
        .put("download_kbps", result.downloadSpeed)
        .put("upload_kbps", result.uploadSpeed)
        .put("connection_type", result.connectionTypeInt)
        .put("network_type", result.networkType)
        .put("network_name", result.networkName ?: JSONObject.NULL)
        .put("ssid", result.wifiSsid ?: JSONObject.NULL)

    fun write(result: ResultDetails): JSONObject {
        val json = toJson(result)
        target?.appendText(json.toString() + "\n")
        return json
    }
}
