package app.speedtest.model.performance

import meteor.test.and.grade.internet.connection.speed.R

/**
 * Quality levels, worst first; each has the label shown beside a result.
 */
enum class Performance(val labelRes: Int) {
    /**
     * Keep the order worst to best: PerformanceCalculator walks values() reversed, best first.
     */
    POOR(R.string.performance_poor),
    OK(R.string.performance_ok),
    GOOD(R.string.performance_good),
    GREAT(R.string.performance_great),
    AWESOME(R.string.performance_awesome)
}
