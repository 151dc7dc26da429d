package com.altatix.cache

import java.time.Duration

/** How much a [MemoryCache] holds: at most [maxEntries], each for [ttl] from when its load began. */
data class MemoryPolicy(
    val maxEntries: Long,
    val ttl: Duration,
)
