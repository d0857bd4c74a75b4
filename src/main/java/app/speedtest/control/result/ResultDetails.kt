package app.speedtest.control.result

import android.os.Parcel
import android.os.Parcelable

/**
 * The raw result of a running or finished speed test: latency in ms, speeds in kbps, the planned
 * length of each transfer phase in ms and the connection it ran on. Values below 0 mean "not
 * measured yet".
 */
class ResultDetails(
    var latency: Long = -1,
    var downloadSpeed: Long = -1,
    var uploadSpeed: Long = -1,
    var downloadDuration: Long = 0,
    var uploadDuration: Long = 0,
    var connectionTypeInt: Int = -1,
    var networkType: Int = -1,
    var networkName: String? = null,
    var wifiSsid: String? = null,
    var time: Long = System.currentTimeMillis()
) : Parcelable {

    enum class ResultPhase { PING, DOWNLOAD, UPLOAD }

    /**
     * A new object with the same values, so a result handed on does not change when this one is
     * updated later.
     */
    fun copy(): ResultDetails = ResultDetails(latency, downloadSpeed, uploadSpeed, downloadDuration,
        uploadDuration, connectionTypeInt, networkType, networkName, wifiSsid, time)

    /**
     * 0 because the parcel carries no file descriptors.
     */
    override fun describeContents() = 0

    /**
     * The field order here must match createFromParcel exactly. A new field needs adding in both
     * places, at the same position.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(latency)
        writeLong(downloadSpeed)
        writeLong(uploadSpeed)
        writeLong(downloadDuration)
        writeLong(uploadDuration)
        writeInt(connectionTypeInt)
        writeInt(networkType)
        writeString(networkName)
        writeString(wifiSsid)
        writeLong(time)
    }

    override fun toString() =
        "ResultDetails(latency=$latency, download=$downloadSpeed, upload=$uploadSpeed, connection=$connectionTypeInt)"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ResultDetails> {
            // Reads back in the order writeToParcel wrote: five longs, two ints, two strings, one
            // long.
            override fun createFromParcel(source: Parcel) = ResultDetails(
                source.readLong(), source.readLong(), source.readLong(), source.readLong(),
                source.readLong(), source.readInt(), source.readInt(), source.readString(),
                source.readString(), source.readLong())

            override fun newArray(size: Int) = arrayOfNulls<ResultDetails>(size)
        }
    }
}
