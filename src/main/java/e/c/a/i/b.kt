package e.c.a.i

import org.json.JSONObject

/**
 * The classic SDK's remote configuration. This app never downloads one, so it stays empty and every
 * lookup gives its default.
 */
class b private constructor() {
    @JvmField
    val a = Config()

    class Config {
        @JvmField
        val a = Values()
    }

    class Values {
        @JvmField
        val a = JSONObject()

        fun d(key: String, defaultValue: String): String = a.optString(key, defaultValue)
    }

    companion object {
        private val instance = b()

        @JvmStatic
        fun a(): b = instance
    }
}
