package com.altatix.client.observability

/** How one workload stands for tracing: annotated for injection, injected, or configured by hand. */
data class KubeWorkloadTracing(
    val namespace: String,
    val kind: String,
    val name: String,
    val annotated: Boolean,
    val instrumented: Boolean,
    val otelConfigured: Boolean,
    val language: String?,
)
