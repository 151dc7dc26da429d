package com.altatix.cache

import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/** The app's caches by name, each with its report and a way to empty it. */
class CacheRegistry {
    private val caches = ConcurrentHashMap<String, Registered>()

    fun register(
        name: String,
        report: () -> CacheReport,
        invalidate: () -> Unit,
    ) {
        caches[name] = Registered(report, invalidate)
    }

    private class Registered(
        val report: () -> CacheReport,
        val invalidate: () -> Unit,
    )

    companion object {
        /** A duration in words: `500 ms`, `15 s`, `5 min`, `2 h`, `1 d`. */
        fun words(duration: Duration): String {
            val seconds = duration.seconds
            return when {
                duration.toMillis() < 1000 || duration.toMillis() % 1000 != 0L -> "${duration.toMillis()} ms"
                seconds % 86_400 == 0L -> "${seconds / 86_400} d"
                seconds % 3_600 == 0L -> "${seconds / 3_600} h"
                seconds % 60 == 0L -> "${seconds / 60} min"
                else -> "$seconds s"
            }
        }
    }
}
