package com.altatix.client.request.cloud.board

/** Trace latency of a trace [capture] or a [service]. */
data class ObservePanelSpec(
    val capture: String? = null,
    val service: String? = null,
) : CloudPanelSpec
