package meteor.test.and.grade.internet.connection.speed.customviews

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import app.connection.label.PerformanceColors
import app.speedtest.model.performance.Performance

/**
 * A label on a rounded badge; setPerformance shows a level's name in its colour.
 */
class CircularTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val badge = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = 100f
        setColor(Color.TRANSPARENT)
    }

    var performance: Performance? = null
        private set

    init {
        gravity = Gravity.CENTER
        val padH = (12 * resources.displayMetrics.density).toInt()
        val padV = (4 * resources.displayMetrics.density).toInt()
        setPadding(padH, padV, padH, padV)
        background = badge
    }

    fun setPerformance(performance: Performance) {
        this.performance = performance
        text = context.getString(performance.labelRes)
        setTextColor(Color.WHITE)
        badge.setColor(PerformanceColors.getColorForPerformance(performance))
    }
}
