package com.altatix.cloud.metrics

import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * What a chart says aloud, from the numbers and on them only. The facts here are shown on the
 * chart itself; the sentence is for the reader who does not see it at a glance, or at all.
 */
object Summaries {

    fun of(
        signal: Signal,
        resource: String,
        times: List<Long>,
        values: List<Double>,
        before: List<Double>,
        period: Int,
    ): String {
        if (values.isEmpty()) return "${signal.label} of $resource: no points in the window."

        val unit = signal.unit
        val peak = values.indices.maxBy { values[it] }
        val low = values.indices.minBy { values[it] }
        val per = if (period < 3_600) "${period / 60} min" else "${period / 3_600} h"

        // An earlier day with no total is said to be none rather than compared against.
        if (signal.stat == "Sum") {
            val total = values.sum()
            val earlier =
                when {
                    before.isEmpty() -> ""
                    before.sum() > 0 -> " (a day earlier ${num(before.sum())}, ${pct(total, before.sum())})"
                    else -> " (a day earlier none)"
                }
            return "${signal.label} of $resource: ${num(total)} $unit in all$earlier; " +
                "peak ${num(values[peak])} per $per at ${time(times[peak])}"
        }

        val average = values.average()
        val earlier =
            if (before.isEmpty() || before.average() == 0.0) ""
            else " (a day earlier ${num(before.average())} $unit average, ${pct(average, before.average())})"
        return "${signal.label} (${signal.stat}) of $resource: ${num(values[low])}–${num(values[peak])} $unit, " +
            "average ${num(average)}$earlier; highest at ${time(times[peak])}"
    }

    fun num(value: Double) =
        if (value >= 100 || value == kotlin.math.floor(value)) "%,.0f".format(value)
        else if (value >= 10) "%,.1f".format(value) else "%,.2f".format(value)

    private fun pct(now: Double, before: Double) =
        (now - before).let { delta ->
            val percent = delta / before * 100
            "${if (percent >= 0) "+" else ""}%.0f%%".format(percent)
        }

    private fun time(ms: Long) = TIME.format(java.time.Instant.ofEpochMilli(ms))

    private val TIME: DateTimeFormatter =
        DateTimeFormatter.ofPattern("MMM d HH:mm 'UTC'").withZone(ZoneOffset.UTC)
}
