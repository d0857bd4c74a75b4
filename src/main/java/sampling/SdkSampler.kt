/*
 * Decides whether this install falls in the sampled half. It picks a value in 0..99 once and
 * stores it in preferences, and isSampled compares it to 50.
 */
package sampling

import app.speedtest.prefs.PreferencesManager
import java.util.Random

class SdkSampler(val preferences: PreferencesManager) {

    /**
     * E.g. 49 gives false and 50 gives true, so values 50..99 are sampled.
     */
    fun isSampled() = getPickedValue() >= 50

    /**
     * Seeded with the current time when the sampler is built.
     */
    val random: Random = Random(System.currentTimeMillis())

    // Picks a value in 0..99 once and keeps it in the preferences for later calls.
    fun getPickedValue(): Int {
        val pickedInt: Int
        // -1 marks "not picked yet", since nextInt(100) never returns it.
        if (preferences.getPreferences().getInt(KEY_PICKED_INT, -1) == -1) {
            pickedInt = random.nextInt(100)
            preferences.getPreferences().edit().putInt(KEY_PICKED_INT, pickedInt).apply()
        } else {
            pickedInt = preferences.getPreferences().getInt(KEY_PICKED_INT, -1)
        }
        return pickedInt
    }

    companion object {
        private const val KEY_PICKED_INT = "pref_sdk_picked_int"
    }
}
