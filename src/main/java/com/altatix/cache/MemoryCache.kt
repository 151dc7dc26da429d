package com.altatix.cache

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Values kept in memory by key, each for the policy's ttl from when its load began, the least recently
 * used dropped past its max entries. Concurrent gets of one key share one load, run in [scope]; a
 * load that throws is not kept. [ticker] reads the time in nanoseconds (System.nanoTime when null).
 */
class MemoryCache<K : Any, V>(
    private val scope: CoroutineScope,
    private val policy: MemoryPolicy,
    ticker: (() -> Long)? = null,
) {
    private val ticker: () -> Long = ticker ?: System::nanoTime
    private val lock = Any()
    private val entries = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)
    private var hits = 0L
    private var loads = 0L
    private var failures = 0L

    /** The value for [key], loaded with [load] when not held or expired. */
    suspend fun get(key: K, load: suspend () -> V): V {
        val entry = synchronized(lock) {
            val held = entries[key]
            if (held != null && !expired(held)) {
                hits++
                held
            } else {
                loads++
                Entry<V>().also { fresh ->
                    entries[key] = fresh
                    fresh.value = scope.async { load(key, fresh, load) }
                    trim()
                }
            }
        }
        return entry.value.await().getOrThrow()
    }

    /** Entries held, expired ones left out. */
    val size: Long
        get() = synchronized(lock) {
            entries.values.removeIf(::expired)
            entries.size.toLong()
        }

    val stats: Stats
        get() = synchronized(lock) { Stats(hits, loads, failures) }

    fun invalidate(key: K) {
        synchronized(lock) { entries.remove(key) }
    }

    fun invalidateAll() {
        synchronized(lock) { entries.clear() }
    }

    private suspend fun load(key: K, entry: Entry<V>, load: suspend () -> V): Result<V> {
        val began = ticker()
        val result = runCatching { load() }
        synchronized(lock) {
            if (result.isSuccess) {
                entry.loadedAt = began
            } else {
                failures++
                if (entries[key] === entry) entries.remove(key)
            }
        }
        return result
    }

    /** An entry still loading has not expired. */
    private fun expired(entry: Entry<V>): Boolean {
        val at = entry.loadedAt ?: return false
        return ticker() - at >= policy.ttl.toNanos()
    }

    private fun trim() {
        val oldest = entries.keys.iterator()
        while (entries.size > policy.maxEntries && oldest.hasNext()) {
            oldest.next()
            oldest.remove()
        }
    }

    /** Gets answered from memory, loads run, and loads that threw. */
    data class Stats(
        val hits: Long,
        val loads: Long,
        val failures: Long,
    )

    private class Entry<V> {
        lateinit var value: Deferred<Result<V>>

        /** When the load began, by the ticker; null while it runs. */
        var loadedAt: Long? = null
    }
}
