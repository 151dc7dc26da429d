package com.altatix.client.observability

/** One OpenTelemetry operator `Instrumentation` resource: where it exports, and which languages it injects. */
data class KubeInstrumentation(
    val namespace: String,
    val name: String,
    val exporterEndpoint: String?,
    val injectedLanguages: List<String>,
)
