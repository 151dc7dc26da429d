package com.altatix.cloud.board

import com.altatix.client.response.cloud.CloudSeriesResponse
import com.altatix.client.response.cloud.board.CloudNoticeResponse
import com.altatix.cloud.metrics.Signals
import com.altatix.cloud.metrics.Summaries
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.ceil

object Notices {
    const val SPIKE = "spike"
    const val NEW_ERRORS = "new_errors"
    const val GROWING = "growing"
    const val NEAR_LIMIT = "near_limit"
    const val QUIET = "quiet"

    const val LOW = "low"
    const val MEDIUM = "medium"
    const val HIGH = "high"

    const val PERCENT_LIMIT = 85.0
    const val FREE_SHARE = 0.1
    private const val STEPS = 10

    private val TIME = DateTimeFormatter.ofPattern("MMM d HH:mm 'UTC'").withZone(ZoneOffset.UTC)

    /**
     * Picks out what is worth a look in this series, if anything: at most one
     * notice per rule, each with the time it started and a confidence. A spike is
     * left out when new errors are already reported.
     */
    fun of(
        series: CloudSeriesResponse,
        from: Long,
        to: Long,
        period: Int,
        kind: String? = Signals.find(series.signal)?.kind,
    ): List<CloudNoticeResponse> {
        // Later steps index timestamps by value position and call values.last(), so both lists
        // must be non-empty and the same length.
        if (series.values.isEmpty() || series.values.size != series.timestamps.size) return emptyList()

        val fresh = newErrors(series, from, to, kind)
        val spiked = spike(series, kind)
        return listOfNotNull(
            fresh,
            spiked.takeIf { fresh == null },
            growing(series, kind),
            nearLimit(series),
            quiet(series, from, to, period, kind),
        )
    }

    /**
     * What a reading has to clear before it counts, by kind of signal, unit and
     * statistic.
     */
    fun floor(unit: String, kind: String?, stat: String): Double =
        when {
            kind == "errors" -> 1.0
            unit == "ms" -> 50.0
            unit == "s" -> 60.0
            unit == "%" -> 10.0
            unit == "requests" || stat == "Sum" -> 5.0
            else -> 1.0
        }

    /**
     * The level of the newest stretch standing clearly above the day before, or
     * above earlier in the window when there is no day before. Free amounts are
     * left to [nearLimit].
     */
    fun spike(series: CloudSeriesResponse, kind: String?): CloudNoticeResponse? {
        if (free(series)) return null

        val values = series.values
        // Newest stretch is a tenth of the readings, but never under three: 48 readings give 5, 20
        // readings give 3.
        val stretch = maxOf(3, ceil(values.size * FREE_SHARE).toInt())
        // Leaves at least two readings before the stretch.
        if (values.size < stretch + 2) return null

        val dayBefore = series.baselineValues.size >= 3
        val base =
            when {
                dayBefore -> series.baselineValues

                /** Without a day before, the window before its newest stretch, if long enough. */
                else ->
                    values.dropLast(stretch)
                        .takeIf { it.size >= 5 }
                        ?: return null
            }

        /**
         * The level has to run over double the baseline's average, and clear its
         * 95th percentile plus three times its median absolute deviation.
         */
        val mean = base.average()
        // With a baseline averaging 10, the level must exceed 20 even if the percentile term is
        // lower.
        val safe =
            maxOf(
                2 * mean,
                percentile(base, 0.95) + 3 * mad(base),
            )

        /** Judged on the median of the newest stretch rather than a single reading. */
        val level = median(values.takeLast(stretch))
        val floor = floor(series.unit, kind, series.stat)

        /** Must clear both the baseline threshold and the floor. */
        if (level <= safe || level < floor) return null

        /** The start of the run standing above the threshold. */
        val start = runStart(values) { it > safe }
        val confidence =
            when {
                // High confidence needs a day-before baseline of ten or more readings and a level
                // over twice the threshold.
                dayBefore && base.size >= 10 && level > 2 * safe -> HIGH
                dayBefore -> MEDIUM
                else -> LOW
            }
        val against = if (dayBefore) "the day before" else "earlier in the window"
        return notice(
            kind = SPIKE,
            series = series,
            at = series.timestamps[start],
            why =
                "${series.label} of ${series.resource} at ${num(level, series.unit)} lately, " +
                    against +
                    " ${num(mean, series.unit)} on average (worth a look above " +
                    "${num(
                        maxOf(safe, floor),
                        series.unit,
                    )}), since ${time(series.timestamps[start])}",
            confidence = confidence,
        )
    }

    /**
     * Errors where the day before and the window's first half had none and the
     * second half has some.
     */
    fun newErrors(
        series: CloudSeriesResponse,
        from: Long,
        to: Long,
        kind: String?,
    ): CloudNoticeResponse? {
        if (kind != "errors") return null

        if (series.baselineValues.any { it > 0 }) return null

        // The window is split by time, not by count of readings.
        val middle = from + (to - from) / 2
        val points = series.timestamps.zip(series.values)

        /** Any error in the earlier half rules out a new one. */
        if (points.any { (t, v) -> t < middle && v > 0 }) return null

        val later = points.filter { (t, v) -> t >= middle && v > 0 }
        if (later.isEmpty()) return null

        val total = later.sumOf { it.second }
        val confidence =
            when {
                total >= 5 && later.size >= 2 -> HIGH
                total >= 2 -> MEDIUM
                else -> LOW
            }
        val before =
            if (series.baselineTimestamps.isEmpty() && series.baselineValues.isEmpty()) {
                "none"
            } else {
                "none the day before nor"
            }
        return notice(
            kind = NEW_ERRORS,
            series = series,
            at = later.first().first,
            why =
                "${series.label} of ${series.resource}: ${num(total, series.unit)} since " +
                    "${time(
                        later.first().first,
                    )}, $before in the first half of the window",
            confidence = confidence,
        )
    }

    /**
     * A load that keeps rising. Sums, percentages and free amounts are not judged here.
     */
    fun growing(
        series: CloudSeriesResponse,
        kind: String?,
    ): CloudNoticeResponse? {
        if (kind != "load" || series.stat == "Sum") return null

        if (series.unit == "%" || free(series)) return null

        val values = series.values
        if (values.size < STEPS + 1) return null

        // Eleven readings give the ten steps being judged.
        val last = values.takeLast(STEPS + 1)

        /**
         * At least eight of the last ten steps rising, and ending higher than it began.
         */
        val rose = last.zipWithNext().count { (a, b) -> b > a }
        // Needs eight or more rises, and a net gain across the eleven readings.
        if (rose < STEPS - 2 || last.last() <= last.first()) return null

        // Walk back from the start of the last steps while the climb continues.
        var start = values.size - STEPS - 1
        while (start > 0 && values[start - 1] < values[start]) start--

        val confidence =
            when (rose) {
                STEPS - 1 -> MEDIUM
                STEPS -> HIGH
                else -> LOW
            }
        return notice(
            kind = GROWING,
            series = series,
            at = series.timestamps[start],
            why =
                "${series.label} of ${series.resource} rose in $rose of its last $STEPS steps, " +
                    "${num(
                        last.first(),
                        series.unit,
                    )} to ${num(
                        last.last(),
                        series.unit,
                    )}",
            confidence = confidence,
        )
    }

    /**
     * Near a ceiling: a percentage above the limit, or a free amount fallen far
     * below its high in the window.
     */
    fun nearLimit(series: CloudSeriesResponse): CloudNoticeResponse? {
        val values = series.values
        // Throws on an empty list; only of guards against that.
        val latest = values.last()

        if (series.unit == "%") {
            if (latest <= PERCENT_LIMIT) return null

            val start = runStart(values) { it > PERCENT_LIMIT }
            return notice(
                kind = NEAR_LIMIT,
                series = series,
                at = series.timestamps[start],
                why =
                    "${series.label} of ${series.resource} at ${num(
                        latest,
                        "%",
                    )}, above ${num(
                        PERCENT_LIMIT,
                        "%",
                    )} since ${time(
                        series.timestamps[start],
                    )}",
                confidence =
                    when {
                        latest > 95 -> HIGH
                        latest > 90 -> MEDIUM
                        else -> LOW
                    },
            )
        }

        if (!free(series)) return null

        /** Judged against the window's own high. */
        val high = values.max()
        // With a high of 200, a latest reading under 20 is reported, and under 10 it is HIGH. A
        // high of zero or less gives no notice.
        if (high <= 0 || latest >= FREE_SHARE * high) return null

        val start = runStart(values) { it < FREE_SHARE * high }
        return notice(
            kind = NEAR_LIMIT,
            series = series,
            at = series.timestamps[start],
            why =
                "${series.label} of ${series.resource} at ${num(
                    latest,
                    series.unit,
                )}, under " +
                    "10% of its ${num(high, series.unit)} high in the window",
            confidence = if (latest < high * 0.05) HIGH else MEDIUM,
        )
    }

    /**
     * Traffic that stopped before the window did: at least three readings above
     * zero before the window's last fifth, and none in it.
     */
    fun quiet(
        series: CloudSeriesResponse,
        from: Long,
        to: Long,
        period: Int,
        kind: String?,
    ): CloudNoticeResponse? {
        if (kind != "traffic" || to <= from) return null

        // The last fifth of the window: from 0 to 100000 ms puts the cutoff at 80000.
        val cutoff = to - (to - from) / 5
        val points = series.timestamps.zip(series.values)

        val had = points.filter { (t, v) -> t < cutoff && v > 0 }
        if (had.size < 3) return null

        if (points.any { (t, v) -> t >= cutoff && v > 0 }) return null

        // Period is in seconds and timestamps in milliseconds. An hour before the cutoff at a 60 s
        // period expects 60 readings, so 48 readings give 0.8 coverage and HIGH. The floor of 1
        // keeps the division defined when the span is shorter than one period.
        val expected = maxOf(1, (cutoff - from) / (period * 1000L))
        val coverage = had.size.toDouble() / expected
        return notice(
            kind = QUIET,
            series = series,
            at = had.last().first + period * 1000L,
            why =
                "${series.label} of ${series.resource}: none since ${time(
                    had.last().first + period * 1000L,
                )}, " +
                    "after ${num(
                        had.sumOf {
                            it.second
                        },
                        series.unit,
                    )} over ${had.size} points earlier in the window",
            confidence = if (coverage >= 0.8) HIGH else if (coverage >= 0.3) MEDIUM else LOW,
        )
    }

    /**
     * A free amount is recognised only by "free" in the signal name.
     */
    private fun free(series: CloudSeriesResponse) = series.signal.contains("free")

    private fun notice(
        kind: String,
        series: CloudSeriesResponse,
        at: Long,
        why: String,
        confidence: String,
    ) = CloudNoticeResponse(
        kind = kind,
        signal = series.signal,
        resource = series.resource,
        region = series.region,
        since = at,
        why = why,
        confidence = confidence,
    )

    /**
     * Index where the run of points before the newest one that match the
     * predicate starts, walking back from the newest point.
     */
    private fun runStart(
        values: List<Double>,
        matches: (Double) -> Boolean,
    ): Int {
        var i = values.lastIndex
        // Walks back while the earlier reading matches, so the result is the first index of the
        // matching run that ends just before the newest reading.
        while (i > 0 && matches(values[i - 1])) i--
        return i
    }

    fun median(values: List<Double>): Double {
        val sorted = values.sorted()
        val n = sorted.size
        // Throws on an empty list. For an even count the two middle values are averaged: 1, 2, 3,
        // 4 give 2.5.
        return if (n % 2 == 1) {
            sorted[n / 2]
        } else {
            (sorted[n / 2 - 1] + sorted[n / 2]) / 2
        }
    }

    fun mad(values: List<Double>): Double {
        val middle = median(values)
        // The median distance from the median, which a single outlier barely moves.
        return median(values.map { abs(it - middle) })
    }

    fun percentile(values: List<Double>, p: Double): Double {
        val sorted = values.sorted()
        // Nearest rank: 20 values at p 0.95 pick index 18. The clamp keeps p 0 at index 0, but an
        // empty list still throws.
        return sorted[(ceil(p * sorted.size).toInt() - 1).coerceIn(0, sorted.size - 1)]
    }

    private fun num(v: Double, unit: String): String =
        if (unit == "%") {
            "${Summaries.num(v)}%"
        } else {
            "${Summaries.num(v)} $unit".trimEnd()
        }

    private fun time(ms: Long): String = TIME.format(Instant.ofEpochMilli(ms))
}
