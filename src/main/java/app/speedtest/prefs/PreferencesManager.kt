package app.speedtest.prefs

import android.content.Context
import android.content.SharedPreferences
import meteor.test.and.grade.internet.connection.speed.Application

/**
 * The app's settings, over one SharedPreferences file.
 */
class PreferencesManager(val context: Context) {

    /**
     * apply() on this file saves in the background; the new value can be read back at once, but
     * may not be on disk yet.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    enum class ConsentLevel(val value: Int) { OFF(0), ON(1) }

    fun getPreferences(): SharedPreferences = preferences

    /**
     * Whether finished results are saved to the history.
     */
    var saveResults: Boolean
        get() = preferences.getBoolean(KEY_SAVE_RESULTS, true)
        set(value) = preferences.edit().putBoolean(KEY_SAVE_RESULTS, value).apply()

    fun areAutoTipsEnabled(): Boolean = preferences.getBoolean(KEY_AUTO_TIPS, true)

    fun setAutoTipsEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_AUTO_TIPS, enabled).apply()
    }

    /**
     * The key shares this file with the keys below, so it must not equal any of them.
     */
    fun markDialogShown(key: String) {
        preferences.edit().putBoolean(key, true).apply()
    }

    fun isMonsterDialogEnabled(): Boolean = preferences.getBoolean(KEY_MONSTER_DIALOGS, true)

    /**
     * Whether the tabs are locked while a test runs.
     */
    fun shouldToggleTabs(): Boolean = preferences.getBoolean(KEY_TOGGLE_TABS, true)

    /**
     * Whether the menu is locked while a test runs.
     */
    fun shouldToggleMenu(): Boolean = preferences.getBoolean(KEY_TOGGLE_MENU, true)

    /**
     * The speed test server's base URL; null until one is set.
     */
    var speedTestServer: String?
        get() = preferences.getString(KEY_SPEED_TEST_SERVER, null)
        set(value) = preferences.edit().putString(KEY_SPEED_TEST_SERVER, value).apply()

    /**
     * getString() is seen as nullable from Kotlin, so a missing value becomes "".
     */
    fun clientAuth(): String = preferences.getString(KEY_CLIENT_AUTH, "") ?: ""

    companion object {
        const val FILE_NAME = "meteor_preferences"
        const val KEY_SAVE_RESULTS = "pref_save_results"
        const val KEY_AUTO_TIPS = "pref_auto_tips_enabled"
        const val KEY_MONSTER_DIALOGS = "pref_monster_dialogs_enabled"
        const val KEY_TOGGLE_TABS = "pref_toggle_tabs"
        const val KEY_TOGGLE_MENU = "pref_toggle_menu"
        const val KEY_SPEED_TEST_SERVER = "pref_speed_test_server"
        const val KEY_CLIENT_AUTH = "pref_client_auth"

        @Volatile
        private var instance: PreferencesManager? = null

        /**
         * One instance per Application object, made on first use.
         */
        @JvmStatic
        fun getInstance(): PreferencesManager = synchronized(this) {
            val application = Application.getInstance()
            // Rebuilt when Application.getInstance() returns another object than the one it was
            // made with.
            instance?.takeIf { it.context === application }
                ?: PreferencesManager(application).also { instance = it }
        }
    }
}
