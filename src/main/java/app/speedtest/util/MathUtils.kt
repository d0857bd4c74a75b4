package app.speedtest.util

import java.math.BigDecimal
import java.math.RoundingMode

object MathUtils {

    /**
     * Rounds to two decimals, half up: 12.345 gives 12.35.
     */
    fun formatFloat(value: Float): Float =
        BigDecimal(value.toString()).setScale(2, RoundingMode.HALF_UP).toFloat()

    /**
     * The values as "a, b, c", each written by the formatter.
     */
    fun formatList(values: List<Float>, formatter: ValueFormatter): String =
        values.joinToString(", ") { formatter.format(it) }

    /**
     * Writes whole numbers without a fraction ("12") and others with up to two decimals ("12.5").
     */
    class ValueFormatter {
        fun format(value: Float): String {
            // Rounds the float's decimal text rather than its binary value. So 2.675 gives 2.68,
            // not 2.67.
            val rounded = formatFloat(value)
            // 12.0 gives "12" and 12.5 gives "12.5".
            return if (rounded == Math.floor(rounded.toDouble()).toFloat()) rounded.toLong().toString()
            else rounded.toString()
        }
    }
}
