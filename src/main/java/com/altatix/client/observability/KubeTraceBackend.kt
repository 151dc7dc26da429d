package com.altatix.client.observability

/** A tracing backend ([kind] `jaeger` or `tempo`) served by a cluster Service on [port]. */
data class KubeTraceBackend(
    val kind: String,
    val namespace: String,
    val service: String,
    val port: Int,
)
