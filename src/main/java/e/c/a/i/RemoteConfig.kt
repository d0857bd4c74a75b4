package e.c.a.i

import org.json.JSONObject

/**
 * The classic SDK's remote configuration. This app never downloads one, so it stays empty and every
 * lookup gives its default.
 */
class RemoteConfig private constructor() {
    @JvmField
    val config = Config()

    class Config {
        @JvmField
        val values = Values()
    }

    class Values {
        @JvmField
        val json = JSONObject()

        /**
         * Gives defaultValue when json has no entry for key; a non-string value comes back as its
         * text.
         */
        fun getString(key: String, defaultValue: String): String = json.optString(key, defaultValue)
    }

    companion object {
        /**
         * One shared instance per process; getInstance never builds another.
         */
        private val instance = RemoteConfig()

        @JvmStatic
        fun getInstance(): RemoteConfig = instance
    }
}
