/*
 * Keeps metric responses in memory, split into one MemoryCache per time-to-live so each group
 * expires at its own age. get clamps the ttl, picks or creates the matching cache and hands the
 * lookup to it; report and register expose summed counts and a clear-all hook to a CacheRegistry.
 */
package com.altatix.cloud.board

import com.altatix.cache.CacheRegistry
import com.altatix.cache.CacheReport
import com.altatix.cache.MemoryCache
import com.altatix.cache.MemoryPolicy
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.response.cloud.CloudMetricsResponse
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope

/**
 * Caches metric reads in memory, with one cache per time-to-live.
 */
class BoardReadCache(
    private val scope: CoroutineScope,
    private val ticker: (() -> Long)? = null,
    private val maxEntries: Long = MAX_ENTRIES,
) {
    private val caches = ConcurrentHashMap<Duration, MemoryCache<CloudMetricsRequest, CloudMetricsResponse>>()

    suspend fun get(
        request: CloudMetricsRequest,

        // Raised to MIN when shorter.
        ttl: Duration,
        read: suspend () -> CloudMetricsResponse,
    ): CloudMetricsResponse = caches.computeIfAbsent(maxOf(ttl, MIN)) {
        // The entry limit applies per cache, so three distinct ttls can together hold up to 1500
        // entries.
        MemoryCache(scope, MemoryPolicy(maxEntries, ttl = it), ticker)
    }.get(request, read)

    /** Entries held across every cache. */
    val size: Long get() = caches.values.sumOf { it.size }

    fun report(name: String = NAME): CacheReport {
        val all = caches.values.map { it.stats }
        // Sorted ascending; with no caches yet the list is empty and the suffix is dropped.
        val now = caches.keys.sorted()
            .takeIf { it.isNotEmpty() }
            ?.joinToString(prefix = " (now: ") { CacheRegistry.words(it) }
            ?.let { "$it)" }
            .orEmpty()
        val window = "$maxEntries entries per stretch · age the stretch a point covers, " +
            "at least ${CacheRegistry.words(MIN)}$now"

        return CacheReport(
            name = name,
            engine = "memory",
            entries = size,
            hits = all.sumOf { it.hits },
            loads = all.sumOf { it.loads },
            failures = all.sumOf { it.failures },
            window = window,
        )
    }

    fun invalidateAll() = caches.values.forEach { it.invalidateAll() }

    fun register(registry: CacheRegistry) {
        // The lambda builds a fresh report on each call rather than a snapshot.
        registry.register(NAME, { report() }, ::invalidateAll)
    }

    companion object {
        const val NAME = "Cloud board reads"

        // The shortest time a reading is kept, whatever the caller asks for.
        val MIN: Duration = Duration.ofSeconds(15)

        const val MAX_ENTRIES = 500L
    }
}
