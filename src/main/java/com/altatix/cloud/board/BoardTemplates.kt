package com.altatix.cloud.board

import com.altatix.client.request.cloud.board.CloudPanelRequest
import com.altatix.client.request.cloud.board.MetricsPanelSpec
import com.altatix.cloud.metrics.AzureMetric
import com.altatix.cloud.metrics.Signal
import com.altatix.cloud.metrics.Signals

/**
 * The panel templates a set of resources could be charted with, read off the
 * signal catalogue in `Signals`.
 */
object BoardTemplates {

    // Service names whose signal ids start with other prefixes.
    private val PREFIX: Map<String, List<String>> = mapOf(
        "elb" to listOf("lb"),
        "elbv2" to listOf("lb"),
        "apigateway" to listOf("apigateway", "apigatewayv2"),
        "elasticache" to listOf("cache"),
        "compute" to listOf("gce"),
        "loadbalancing" to listOf("glb"),
    )

    /**
     * The order signal kinds stack in; kinds not listed go last.
     */
    val KINDS = listOf("traffic", "errors", "latency", "load")

    // Grid rows each panel spans.
    const val HEIGHT = 4

    /**
     * The signals that chart [service], in the order they stack.
     */
    fun signals(provider: String, service: String): List<Signal> {
        val signals = Signals.ALL.filter { it.provider == provider }

        // An Azure resource type selects by the resource type of each signal's
        // metric; anything else selects by signal id prefix.
        val matching = if (provider == "azure" && service.contains('/')) {
            // A signal whose source is not an AzureMetric yields null here, which never equals the
            // service, so it is dropped.
            signals.filter {
                (it.source as? AzureMetric)?.resourceType.equals(service, ignoreCase = true)
            }
        } else {
            val prefixes = PREFIX[service.lowercase()] ?: listOf(service.lowercase())
            // The trailing dot stops "apigateway" from also matching "apigatewayv2." ids, which is
            // why both prefixes are listed.
            signals.filter { signal ->
                prefixes.any { signal.id.startsWith("$it.") }
            }
        }

        // sortedBy is stable, so signals of the same kind keep their catalogue order; a kind
        // missing from KINDS sorts at KINDS.size, after every listed kind.
        return matching.sortedBy { KINDS.indexOf(it.kind).let { index -> if (index < 0) KINDS.size else index } }
    }

    /**
     * A panel per signal on a twelve-column grid: two a row for up to four
     * signals, three a row otherwise.
     */
    fun panels(
        connection: String,
        provider: String,
        service: String,
        resources: List<String>,
        region: String?,
    ): List<CloudPanelRequest> {
        val signals = signals(provider, service)

        val width = if (signals.size <= 4) 6 else 4
        val perRow = BoardChecks.GRID / width

        // With GRID 12 and five signals, width 4 gives three a row, so the fifth panel sits at x
        // 4, y 4.
        return signals.mapIndexed { i, signal ->
            CloudPanelRequest(
                spec = MetricsPanelSpec(connection, region, listOf(signal.id), resources),
                title = signal.id,
                subtitle = signal.label,
                view = "line",
                x = (i % perRow) * width,
                y = (i / perRow) * HEIGHT,
                w = width,
                h = HEIGHT,
            )
        }
    }
}
