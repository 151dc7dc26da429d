package com.altatix.cloud.metrics

import com.altatix.cloud.CloudException
import java.time.Duration
import java.time.Instant
import java.util.Locale

/**
 * The stretch a chart covers, and the resolution it covers it at. The resolution is derived
 * from the stretch rather than chosen.
 */
data class Window(val from: Instant, val to: Instant) {

    /**
     * Up to six hours a minute (360 points). A day and a half five minutes (432). Four days
     * fifteen minutes (384). Twenty days an hour (480). Past that a day.
     */
    val period: Int
        get() {
            val seconds = Duration.between(from, to).seconds
            return when {
                // Each bound is inclusive: exactly six hours still charts at one minute.
                seconds <= 6 * HOUR -> 60
                seconds <= 36 * HOUR -> 5 * 60
                seconds <= 96 * HOUR -> 15 * 60
                seconds <= 20 * DAY -> HOUR.toInt()
                else -> DAY.toInt()
            }
        }

    companion object {
        private const val HOUR = 3_600L
        private const val DAY = 24 * HOUR
        /**
         * Anchored and case-insensitive with spaces allowed, so " 4 H " reads as four hours.
         */
        private val LAST = Regex("""^\s*(\d+)\s*(m|min|mins|minutes?|h|hr|hrs|hours?|d|days?|w|weeks?)\s*$""", RegexOption.IGNORE_CASE)

        /** The window asked for, or the three hours before [now] by default. */
        fun of(last: String?, from: String?, to: String?, now: Instant): Window {
            // A given from wins over last. A missing to means now.
            val window =
                if (from != null) Window(instant(from), if (to != null) instant(to) else now)
                else {
                    val text = last ?: "3h"
                    val match = LAST.find(text)
                        ?: throw CloudException(400, "\"$text\" is not a stretch of time: say 30m, 4h, 2d or 1w, or give from and to.")
                    val count = match.groupValues[1].toLong()
                    val len = when (match.groupValues[2].lowercase()) {
                        in "m", "min", "mins", "minute", "minutes" -> Duration.ofMinutes(count)
                        in "h", "hr", "hrs", "hour", "hours" -> Duration.ofHours(count)
                        in "d", "day", "days" -> Duration.ofDays(count)
                        else -> Duration.ofDays(7 * count)
                    }
                    Window(now.minus(len), now)
                }
            // Rejects a zero-length window as well as a reversed one, so "0m" fails here rather
            // than yielding a chart with no points.
            if (!window.from.isBefore(window.to)) throw CloudException(400, "The window starts after it ends.")
            // toDays truncates, so 90 days and 23 hours still passes; 91 days does not.
            if (Duration.between(window.from, window.to).toDays() > 90) throw CloudException(400, "A chart covers 90 days at most.")
            return window
        }

        private fun instant(text: String) =
            runCatching { Instant.parse(text) }
                .getOrElse { throw CloudException(400, "$text is not an ISO time: 2026-11-19T22:00:00Z.") }
    }
}
