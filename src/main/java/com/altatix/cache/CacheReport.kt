package com.altatix.cache

/** One cache as reported: what it holds, how it has been used, and what it keeps ([window]). */
data class CacheReport(
    val name: String,
    val engine: String,
    val entries: Long,
    val hits: Long,
    val loads: Long,
    val failures: Long,
    val window: String,
)
