/*
 * Shows the rows under a speed test result from two lists. Positions below results.size come from
 * results, and the rest come from latestResults offset by that size. Every row shares one holder,
 * so binding first resets it. App rows are rated only once finished is true and result is set.
 * History rows show latency, download and upload, and forward clicks to the listeners.
 */
package app.speedtest.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.speedtest.model.SpeedTestResult
import app.speedtest.model.performance.AppPerformance
import meteor.test.and.grade.internet.connection.speed.R
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView

/**
 * The list under a result: one row per app (rated against the finished result), then a
 * placeholder row for any other item, then the latest saved results. Every row uses rowLayout.
 */
class SpeedTestDisplay(
    private val rowLayout: Int,
    private val context: Context,
    val screenWidth: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnResultClickListener {
        fun onClick(speedTestResult: SpeedTestResult?)
    }

    interface OnResultActionListener {
        fun onRemove(speedTestResult: SpeedTestResult)
        fun onOptions(speedTestResult: SpeedTestResult, view: View)
    }

    var results: List<Any?> = emptyList()
    var latestResults: List<SpeedTestResult> = emptyList()
    var hideRefreshHint: Boolean = true
    var finished: Boolean = false
    var result: SpeedTestResult? = null
    var onResultClickListener: OnResultClickListener? = null
    var onResultActionListener: OnResultActionListener? = null

    class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById<TextView>(R.id.tvAppName)!!
        val performance: CircularTextView = view.findViewById<CircularTextView>(R.id.tvAppPerformance)!!
    }

    /**
     * Three results and two saved ones give 5 rows; positions 3 and 4 are history.
     */
    override fun getItemCount(): Int = results.size + latestResults.size

    /**
     * Checking the bound first keeps results from being indexed past its end.
     */
    override fun getItemViewType(position: Int): Int = when {
        position >= results.size -> TYPE_HISTORY
        results[position] is AppPerformance -> TYPE_APP
        else -> TYPE_PLACEHOLDER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // One holder class serves every view type, so this cast holds.
        val row = holder as RowHolder
        // Recycled views may carry handlers or a visible badge from another row type, so they are
        // cleared here.
        row.itemView.setOnClickListener(null)
        row.itemView.setOnLongClickListener(null)
        row.performance.visibility = View.GONE
        when (getItemViewType(position)) {
            TYPE_APP -> {
                val app = results[position] as AppPerformance
                row.name.text = app.name
                val finishedResult = result
                // Reading result into a local lets the null check and the rate call see the same
                // value.
                if (finished && finishedResult != null) {
                    row.performance.setPerformance(app.rate(finishedResult))
                    row.performance.visibility = View.VISIBLE
                }
            }
            TYPE_PLACEHOLDER -> row.name.setText(if (hideRefreshHint) R.string.more_apps else R.string.refresh_hint)
            else -> {
                // The index is shifted back: position 4 with 3 results reads latestResults[1].
                val saved = latestResults[position - results.size]
                // Speeds are divided by 1000 before formatting, so 25000 is passed as 25.0.
                row.name.text = context.getString(R.string.ping_value, saved.latency.toInt()) + "   " +
                        context.getString(R.string.speed_value, saved.downloadSpeed / 1000f) + " / " +
                        context.getString(R.string.speed_value, saved.uploadSpeed / 1000f)
                row.itemView.setOnClickListener { onResultClickListener?.onClick(saved) }
                row.itemView.setOnLongClickListener { v ->
                    onResultActionListener?.onOptions(saved, v)
                    // The long press is consumed only when a listener was there to handle it.
                    onResultActionListener != null
                }
            }
        }
    }

    companion object {
        const val TYPE_APP = 0
        const val TYPE_PLACEHOLDER = 1
        const val TYPE_HISTORY = 2
    }
}
