/*
 * Holds one location fix, with unset fields defaulting to zero or -1. ageMillis picks a clock from
 * locationConfig.locationAgeMethod and subtracts the matching stored timestamp from it.
 * hasCoordinates tells a real fix from an empty one.
 */
package app.measurement.model

import app.storage.DateTimeRepository

/**
 * 用于封装测量期间获取到的设备位置信息的数据类
 * 时间包括: 开机时间、接收时间、UTC时间
 */
data class DeviceLocation (
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val provider: String = "saved",
    val elapsedRealTimeMillis: Long = -1L,
    val receiveTime: Long = -1L,
    val utcTime: Long = -1L,
    val altitude: Double = 0.0,
    val speed: Float = 0.0F,
    val bearing: Float = 0.0F,
    val accuracy: Float = 0.0F,
    val satelliteCount: Int = 0,
    val isFromMockProvider: Boolean = false
) {
    // 按配置的时间源（1 为系统时间, 否则为开机时间）计算位置的时长
    fun ageMillis(dateTimeRepository: DateTimeRepository, locationConfig: LocationConfig): Long {
        val currentTimeMillis: Long
        val referenceTime: Long
        // If the chosen timestamp still holds its default of -1, the age comes out one millisecond
        // above the current clock value. For example, a clock reading of 5000 gives 5001.
        if (locationConfig.locationAgeMethod == 1) {
            currentTimeMillis = dateTimeRepository.currentTimeMillis()
            referenceTime = utcTime
        } else {
            currentTimeMillis = dateTimeRepository.elapsedRealTimeMillis()
            referenceTime = elapsedRealTimeMillis
        }
        // For example, a clock reading of 10000 and a stored time of 7000 give an age of 3000 ms.
        // The result can be negative if the stored time is ahead of the clock.
        return currentTimeMillis - referenceTime
    }

    fun hasCoordinates(): Boolean {
        // A fix that lies exactly on the equator or the prime meridian also counts as having no
        // coordinates, because either zero fails the check.
        return latitude != 0.0 && longitude != 0.0
    }
}
