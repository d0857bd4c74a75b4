package app.connection.label

import android.animation.ValueAnimator
import android.content.Context
import android.net.ConnectivityManager
import androidx.fragment.app.Fragment
import meteor.test.and.grade.internet.connection.speed.Application
import meteor.test.and.grade.internet.connection.speed.R
import meteor.test.and.grade.internet.connection.speed.customviews.Circle

/**
 * Small helpers of the speed test screen.
 */
object ScreenHelpers {

    /**
     * True while the fragment is attached to an activity and has a view.
     */
    @JvmStatic
    fun isFragmentActive(fragment: Fragment): Boolean =
        fragment.isAdded && fragment.activity != null && fragment.view != null

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * True when the active network is a connected mobile one.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isOnMobileData(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A missing manager or no active network both count as not on mobile data.
        val info = manager?.activeNetworkInfo ?: return false
        return info.isConnected && info.type == ConnectivityManager.TYPE_MOBILE
    }

    /**
     * Shows a speed (kbps) on a circle: the text gives Mbps, the ring fills up to maxValue Mbps.
     */
    @JvmStatic
    fun setCircleSpeed(context: Context, circle: Circle, maxValue: Int, speed: Long, animate: Boolean) {
        // kbps to Mbps: a speed of 25 300 shows as 25.3.
        val mbps = speed / 1000f
        circle.text = context.getString(R.string.speed_value, mbps)
        // Only the ring is clamped to 0..maxValue; the text keeps the unclamped speed. A negative
        // maxValue clamps to 0, so coerceIn never gets an empty range.
        val target = mbps.coerceIn(0f, maxValue.toFloat().coerceAtLeast(0f))
        if (animate) {
            // Starts from the ring's current value, so it moves on from wherever the last update
            // left it.
            ValueAnimator.ofFloat(circle.value, target).apply {
                duration = 300
                addUpdateListener { circle.value = it.animatedValue as Float }
                start()
            }
        } else {
            circle.value = target
        }
    }

    /**
     * How far (px) each intro circle starts from the centre before moving in.
     */
    @JvmStatic
    fun getIntroCircleOffset(): Int =
        Application.getInstance().resources.getDimensionPixelSize(R.dimen.intro_circle_offset)
}
