package app.mapping

import app.sdk.core.domain.receiver.ReceiverType
import app.result.json.Mapper
import app.trigger.TriggerType

class ReceiverTypeMapper : Mapper<TriggerType, ReceiverType?> {

    /**
     * Matching is by ordinal, so inserting or reordering TriggerType entries shifts every mapping.
     * Ordinals 0, 9, 17 to 28 and above 36 return null.
     */
    override fun map(input: TriggerType): ReceiverType? {
        // Grouped by the position of the trigger in its enum
        return when (input.ordinal) {
            1,
            2,
            3,
            4 -> ReceiverType.WIFI_STATE
            5,
            6 -> ReceiverType.CELLULAR_STATE
            7,
            8 -> ReceiverType.POWER_STATE
            10 -> ReceiverType.DEVICE_SHUTDOWN
            11,
            12 -> ReceiverType.BATTERY_STATE
            13,
            14 -> ReceiverType.SCREEN_STATE
            15,
            16 -> ReceiverType.CALL_STATE
            // These ordinals give CELLULAR_STATE, as 5 and 6 do.
            29,
            30,
            31,
            32,
            33,
            34,
            35,
            36 -> ReceiverType.CELLULAR_STATE
            else -> null
        }
    }
}
