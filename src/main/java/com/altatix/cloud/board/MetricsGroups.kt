package com.altatix.cloud.board

import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.request.cloud.board.CloudBoardWindow
import com.altatix.client.request.cloud.board.MetricsPanelSpec
import com.altatix.client.response.cloud.CloudMetricsResponse
import com.altatix.cloud.metrics.Signals

/**
 * Fetch plan for a board's charts.
 *
 * Metric panels are folded into a few larger requests: pinned panels share one
 * request per identical query, and signal-mode panels share one request per
 * item-set batch within the same connection and region.
 */
object MetricsGroups {

    /**
     * Signal-mode panels with the same connection and region batch into one request
     * while the `signals × resources` product stays at most `maxSeries`; pinned panels
     * (those with [MetricsPanelSpec.metric]) share one request per identical query.
     */
    fun of(
        panels: List<Pair<String, MetricsPanelSpec>>,
        window: CloudBoardWindow,
        baseline: Boolean,
        maxSeries: Int = BoardChecks.MAX_SERIES
    ): List<MetricsGroup> {
        // Pinned panels: one request per distinct query definition.
        val pinned = panels
            .filter { it.second.metric != null }
            .groupBy({ (_, spec) -> request(spec, window, baseline) }, { it.first })
            .map { (query, ids) -> MetricsGroup(query, ids) }

        // Open-world panels batch by item-set per connection+region: one
        // metrics request carries every panel in the batch, and each
        // chart renders only its own signals and resources.
        val signalBatches = panels
            .filter { it.second.metric == null }
            .groupBy { it.second.connection to it.second.region }
            .flatMap { (key, inGroup) ->
                val out = mutableListOf<Batch>()
                for ((panelId, spec) in inGroup) {
                    // Only the most recent batch is tried, so earlier batches are never reopened.
                    // A panel whose own signals × resources already exceeds maxSeries still gets a
                    // batch of its own, because a new Batch is created without a fits check.
                    val fit = out.lastOrNull()?.takeIf { it.fits(spec, maxSeries) }
                    if (fit != null) fit.add(panelId, spec) else out.add(Batch().also { it.add(panelId, spec) })
                }
                out.map { batch ->
                    MetricsGroup(
                        CloudMetricsRequest(
                            connection = key.first,
                            signals = batch.signals.sorted(),
                            resources = batch.resources.sorted(),
                            last = window.last,
                            from = BoardChecks.from(window),
                            to = BoardChecks.to(window),
                            region = key.second,
                            baseline = baseline
                        ),
                        batch.ids
                    )
                }
            }
        // Signal batches come first, followed by the pinned groups.
        return signalBatches + pinned
    }

    /**
     * A pinned panel keeps its response and only gets its own request attached.
     * A signal-mode panel shares its batched response: keep the series that are
     * this panel's (its signals and its resources), relabel the title,
     * and attach the panel's own request.
     */
    fun answer(spec: MetricsPanelSpec, response: CloudMetricsResponse, own: CloudMetricsRequest): CloudMetricsResponse {
        if (spec.metric != null) return response.copy(request = own)
        val series = response.series.filter {
            // A null region on either the series or the panel lets the series through.
            it.signal in spec.signals && it.resource.mine(spec) &&
                (spec.region == null || it.region == null || it.region == spec.region)
        }
        // A "signal:" entry is kept for any resource. A "signal resource:" entry is kept only when
        // that resource matches one of the panel's resources.
        val missing = response.missing.filter { m ->
            spec.signals.any { s -> m.startsWith("$s:") || (m.startsWith("$s ") && m.removePrefix("$s ").substringBefore(':').mine(spec)) }
        }
        // Signals unknown to Signals add no label. If none is found, head is empty and the title
        // starts with " · ".
        val head = spec.signals.mapNotNull { Signals.find(it)?.label }.distinct().joinToString()
        // With no " · " in the title, the whole title becomes the tail.
        val tail = response.title.substringAfterLast(" · ")
        return response.copy(title = "$head · $tail", series = series, missing = missing, request = own)
    }

    /** A resource belongs to the panel when it contains one of the panel's resources, ignoring case. */
    private fun String.mine(spec: MetricsPanelSpec): Boolean =
        spec.resources.any { contains(it, ignoreCase = true) }

    private class Batch {
        val ids = mutableListOf<String>()
        val signals = linkedSetOf<String>()
        val resources = linkedSetOf<String>()
        /**
         * Uses union sizes, so shared signals or resources cost nothing. For example, a batch of
         * {cpu, mem} × {a, b} is 4 series, and adding {cpu} × {c} gives 2 × 3 = 6.
         */
        fun fits(spec: MetricsPanelSpec, max: Int): Boolean =
            (signals + spec.signals).size * (resources + spec.resources).size <= max
        fun add(panelId: String, spec: MetricsPanelSpec) {
            ids.add(panelId)
            signals.addAll(spec.signals)
            resources.addAll(spec.resources)
        }
    }

    /**
     * The result is the groupBy key for pinned panels, so panels share a request only when these
     * requests are equal under equals/hashCode.
     */
    private fun request(
        spec: MetricsPanelSpec,
        window: CloudBoardWindow,
        baseline: Boolean
    ): CloudMetricsRequest = CloudMetricsRequest(
        connection = spec.connection,
        namespace = spec.namespace,
        metric = spec.metric,
        stat = spec.stat,
        dimensions = spec.dimensions,
        resources = spec.resources,
        last = window.last,
        from = BoardChecks.from(window),
        to = BoardChecks.to(window),
        region = spec.region,
        baseline = baseline
    )

    /** The request a single panel describes for itself. */
    fun own(spec: MetricsPanelSpec, window: CloudBoardWindow, baseline: Boolean): CloudMetricsRequest =
        if (spec.metric != null) request(spec, window, baseline)
        else CloudMetricsRequest(
            connection = spec.connection,
            signals = spec.signals,
            resources = spec.resources,
            last = window.last,
            from = BoardChecks.from(window),
            to = BoardChecks.to(window),
            region = spec.region,
            baseline = baseline
        )
}
