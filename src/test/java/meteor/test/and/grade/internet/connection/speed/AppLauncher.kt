package meteor.test.and.grade.internet.connection.speed

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.sdk.core.config.ConfigManager
import app.speedtest.prefs.PreferencesManager
import app.speedtest.service.SpeedTestRemoteService
import com.raltatia.sdk.data.task.serveTaskSdkService
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.speedtest.SpeedTestServerStub
import java.io.File
import java.time.Duration

/**
 * The start command's host: Robolectric creates the Application from the manifest, this hands
 * ConfigManager the launch.config JSON (standing in for the remote configuration), serves bindService
 * for the app's speed test service and the SDK service's binder that the app binds, gives the phone a
 * service state and launches MainActivity against a local speed test server stub, taps the controls
 * named in launch.tap
 * (view id names or visible texts, comma-separated), runs the main looper launch.wait ms after
 * the launch and after each tap, then prints the title and the texts on screen and writes a PNG
 * to launch.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class, qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {

    @Test
    fun launch() {
        // With no property there are no taps, and blanks between commas are dropped: "start, ,Go"
        // gives ["start", "Go"].
        val taps = System.getProperty("launch.tap", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // A non-numeric launch.wait throws NumberFormatException.
        val waitMs = System.getProperty("launch.wait", "2000").toLong()
        val png = File(System.getProperty("launch.png", "target/screen.png")).absoluteFile

        // use closes the server when launch ends, even if it throws.
        SpeedTestServerStub(25_000_000, 10_000_000).use { server ->
            PreferencesManager.getInstance().speedTestServer = server.baseUrl()
            // Applied only when launch.config is set; invalid JSON throws JSONException.
            System.getProperty("launch.config")?.let { ConfigManager.getInstance().update(JSONObject(it)) }
            serveSpeedTestService()
            val telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)
            shadowOf(telephony).setServiceState(ServiceState())
            // Both services are served before setup(), which runs the activity through onResume,
            // where it may bind.
            serveTaskSdkService(RuntimeEnvironment.getApplication())
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            runLooper(waitMs)
            for (tap in taps) {
                val view = find(activity.window.decorView, activity, tap)
                // performClick returns false when the view has no click listener; that is reported
                // as nothing to tap.
                println(if (view != null && view.performClick()) "tapped $tap" else "nothing to tap: $tap")
                runLooper(waitMs)
            }
            println("title: ${activity.supportActionBar?.title}")
            visibleTexts(activity.window.decorView).forEach { println("text: $it") }
            writePng(activity.window.decorView, png)
            println("png: $png")
        }
    }

    companion object {
        /**
         * Serves bindService for the app's speed test service as Android would: Robolectric builds
         * the service and its binder answers the service's intent.
         */
        fun serveSpeedTestService(): SpeedTestRemoteService {
            val app = RuntimeEnvironment.getApplication()
            val service = Robolectric.buildService(SpeedTestRemoteService::class.java).create().get()
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, SpeedTestRemoteService::class.java),
                ComponentName(app, SpeedTestRemoteService::class.java), service.onBind(null))
            return service
        }
    }

    /**
     * Runs the main looper in step with real time, so work on other threads (the test, the
     * server) can come back to it.
     */
    private fun runLooper(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // The looper clock moves 20 ms and then 20 ms of real time pass, so both clocks
            // advance together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        // Runs whatever is due at the end of the wait.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun find(root: View, activity: MainActivity, name: String): View? {
        val id = activity.resources.getIdentifier(name, "id", activity.packageName)
        // An id name wins over a text match; 0 means no id resource has that name.
        if (id != 0) root.findViewById<View>(id)?.let { return it }
        // The first shown TextView, in tree order, whose whole text equals name.
        return views(root).firstOrNull { it is TextView && it.isShown && it.text.toString() == name }
    }

    /**
     * Depth-first, each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun visibleTexts(root: View): List<String> = views(root)
        .filter { it is TextView && it.isShown && it.text.isNotBlank() && opaque(it) && it.getGlobalVisibleRect(Rect()) }
        .map { (it as TextView).text.toString() }

    private fun opaque(view: View): Boolean {
        var v: View? = view
        while (v != null) {
            // Views faded to 1% alpha or less count as hidden, along with their descendants.
            if (v.alpha <= 0.01f) return false
            v = v.parent as? View
        }
        return true
    }

    private fun writePng(root: View, file: File) {
        // The root must be laid out; a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // The quality argument is ignored for PNG, which is lossless.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
