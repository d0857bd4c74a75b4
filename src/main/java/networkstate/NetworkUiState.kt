/*
 * Holds network display values and passes them between components as a Parcelable. writeToParcel
 * and NetworkUiStateCreator must keep the same order of the five fields.
 */
package networkstate

import android.os.Parcel
import android.os.Parcelable

data class NetworkUiState constructor(
        var networkType: Int = -1,
        var connectionType: ConnectionType = ConnectionType.NONE,
        var connectionTypeInt: Int = -1,
        var wifiSsid: String = "",
        var networkName: String = ""
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(networkType)
        // The enum is written by name and read back with valueOf, so a renamed constant makes
        // reading throw IllegalArgumentException.
        writeString(connectionType.name)
        writeInt(connectionTypeInt)
        writeString(wifiSsid)
        writeString(networkName)
    }

    companion object {
        @JvmField
        val CREATOR = NetworkUiStateCreator()
    }

    class NetworkUiStateCreator : Parcelable.Creator<NetworkUiState> {
        override fun createFromParcel(source: Parcel): NetworkUiState {
            // Reads in write order. The `!!` throws if a string comes back null.
            return NetworkUiState(
                    source.readInt(),
                    ConnectionType.valueOf(source.readString()!!),
                    source.readInt(),
                    source.readString()!!,
                    source.readString()!!)
        }

        override fun newArray(size: Int): Array<NetworkUiState?> {
            return arrayOfNulls(size)
        }
    }

}
