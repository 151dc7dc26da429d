package com.altatix.cache

import java.time.Duration

/** How much a [MemoryCache] holds: at most [maxEntries], each for [ttl] after it was loaded. */
data class MemoryPolicy(
    val maxEntries: Long,
    val ttl: Duration,
)
