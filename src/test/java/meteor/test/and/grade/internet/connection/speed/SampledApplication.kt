package meteor.test.and.grade.internet.connection.speed

import app.speedtest.prefs.PreferencesManager

/**
 * The app as the tests start it (see robolectric.properties): an install the sampler picked for
 * the new SDK, so every test starts after the same SDK switch.
 */
class SampledApplication : Application() {
    override fun onCreate() {
        // Committed before super.onCreate, so the app's start already reads 99.
        getSharedPreferences(PreferencesManager.FILE_NAME, MODE_PRIVATE).edit().putInt("pref_sdk_picked_int", 99).commit()
        super.onCreate()
    }
}
