/*
 * Maps each performance level to its colour resource and resolves it through the context from
 * Application.getInstance() on every read, so nothing is cached here; getColorForPerformance
 * covers all five levels.
 */
package app.connection.label

import androidx.core.content.ContextCompat
import app.speedtest.model.performance.Performance
import meteor.test.and.grade.internet.connection.speed.Application
import meteor.test.and.grade.internet.connection.speed.R

/**
 * The colours of the performance levels.
 */
object PerformanceColors {

    val colorPoor: Int
        get() = color(R.color.performance_poor)

    val colorAwesomeText: Int
        get() = color(R.color.performance_awesome_text)

    /**
     * The when has no else branch, so a new Performance value stops compiling until it gets a
     * colour.
     */
    @JvmStatic
    fun getColorForPerformance(performance: Performance): Int = color(
        when (performance) {
            Performance.POOR -> R.color.performance_poor
            Performance.OK -> R.color.performance_ok
            Performance.GOOD -> R.color.performance_good
            Performance.GREAT -> R.color.performance_great
            Performance.AWESOME -> R.color.performance_awesome
        }
    )

    private fun color(id: Int): Int = ContextCompat.getColor(Application.getInstance(), id)
}
