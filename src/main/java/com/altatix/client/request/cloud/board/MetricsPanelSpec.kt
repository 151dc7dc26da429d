package com.altatix.client.request.cloud.board

/**
 * A chart of named [signals] over [resources], or of one raw [metric] (its [namespace],
 * [stat] and [dimensions]).
 */
data class MetricsPanelSpec(
    val connection: String,
    val region: String? = null,
    val signals: List<String> = emptyList(),
    val resources: List<String> = emptyList(),
    val namespace: String? = null,
    val metric: String? = null,
    val stat: String? = null,
    val dimensions: Map<String, String> = emptyMap(),
) : CloudPanelSpec
