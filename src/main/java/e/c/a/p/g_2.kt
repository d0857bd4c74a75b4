package e.c.a.p

import android.content.Context

/**
 * The classic SDK's routine manager. That SDK does not run in this app: every action gives no
 * result, and applying one does nothing.
 */
class g_2(private val store: e.c.a.s.b, private val callback: h_2) {
    @JvmField
    val a = Results()

    fun d(event: e.c.a.q.i_2.a, routineName: String?) {
    }

    fun b(sdkMethod: Int) {
    }

    class Results {
        fun a(result: Any?) {
        }
    }

    companion object {
        fun a(manager: g_2, context: Context?): Any? = null

        fun b(manager: g_2, context: Context?, routine: c_2?): Any? = null

        fun c(manager: g_2, context: Context?, routineName: String): Any? = null

        fun e(manager: g_2, context: Context?, routineNames: ArrayList<String>?): Any? = null

        fun f(manager: g_2, context: Context?): Any? = null

        fun g(manager: g_2, context: Context?): Any? = null
    }
}
