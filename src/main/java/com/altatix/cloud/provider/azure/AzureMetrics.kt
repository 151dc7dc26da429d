/*
 * Reads Azure Monitor metrics for a subscription and turns them into chart series. read groups the
 * requested signals by resource type, lists matching resources through resources, then calls
 * metrics once per resource, and once more a day earlier when a baseline is asked for. Every
 * resource and signal pair yields one CloudSeriesResponse. Explanations for missing data collect
 * in a shared gaps list returned with the result. The page callback is invoked before each HTTP
 * request.
 */
package com.altatix.cloud.provider.azure

import com.altatix.client.response.cloud.CloudSeriesResponse
import com.altatix.cloud.metrics.AzureMetric
import com.altatix.cloud.metrics.MetricsQuery
import com.altatix.cloud.metrics.MetricsResult
import com.altatix.cloud.metrics.Signal
import com.altatix.cloud.metrics.Summaries
import com.altatix.cloud.provider.CallFailure
import com.altatix.cloud.provider.rest.RestAnswer
import com.altatix.cloud.provider.rest.RestClient
import tools.jackson.databind.JsonNode
import java.net.URLEncoder
import java.time.Duration
import java.time.Instant
import kotlin.text.Charsets

/** Reads Azure Monitor metrics across a region's resources of the named signals' type. */
class AzureMetrics(
    private val rest: RestClient,
    private val token: () -> String,
    private val subscription: String,
    private val refused: (RestAnswer) -> CallFailure,
) {

    /**
     * Throws CallFailure(400) for any signal whose source is not an AzureMetric, or when more than
     * MAX_SERIES series would result.
     */
    fun read(query: MetricsQuery, page: (String) -> Unit): MetricsResult {
        val gaps = mutableListOf<String>()
        val targets =
            query.signals
                .groupBy {
                    (it.source as? AzureMetric)?.resourceType
                        ?: throw CallFailure(400, "${it.id} is not an Azure Monitor signal.")
                }
                .flatMap { (resourceType, signals) ->
                    val found =
                        resources(resourceType, page).filter { (_, name, location) ->
                            (query.resources.isEmpty() || query.resources.any { name.contains(it, true) }) &&
                                (query.region.isBlank() || location.equals(query.region.replace(" ", ""), true))
                        }
                    if (found.isEmpty()) {
                        signals.forEach { gaps += "${it.id}: no $resourceType in subscription $subscription${it.whyMissing?.let { w -> " ($w)" } ?: ""}" }
                    }
                    found.map { it to signals }
                }
        // Series count is matched resources times their signals, so 7 resources with 9 signals
        // gives 63, which exceeds 60 and throws before any metric request.
        val series = targets.sumOf { it.second.size }
        if (series > MAX_SERIES) {
            throw CallFailure(400, "$series series match; a chart shows at most $MAX_SERIES. Name the resources.")
        }
        val out =
            targets.flatMap { (resource, signals) ->
                val now = metrics(resource.first, signals, query.from, query.to, query.period, page)
                // The baseline is the same window shifted back one day. Its timestamps are moved
                // forward a day below so both lines overlay on one time axis.
                val before = if (query.baseline) metrics(resource.first, signals, query.from - DAY, query.to - DAY, query.period, page) else emptyMap()
                signals.map { signal ->
                    val points = now[signal.id].orEmpty()
                    val prior = before[signal.id].orEmpty()
                    val ts = points.map { it.first }
                    val values = points.map { it.second }
                    CloudSeriesResponse(
                        signal = signal.id,
                        label = signal.label,
                        resource = resource.second,
                        region = resource.third,
                        unit = signal.unit,
                        stat = signal.stat,
                        timestamps = ts,
                        values = values,
                        baselineValues = prior.map { it.second },
                        baselineTimestamps = prior.map { it.first + DAY.toMillis() },
                        summary = Summaries.of(signal, resource.second, ts, values, prior.map { it.second }, query.period),
                        icon = signal.icon,
                    )
                }
            }
        // A series with no data points still appears in the output, but also gets a gap note.
        out.filter { it.values.isEmpty() }.forEach { gaps += "${it.signal} ${it.resource}: no points in the window" }
        return MetricsResult(out, gaps, emptyList())
    }

    /**
     * Follows nextLink paging until it is absent or blank, or MAX_PAGES requests have been made.
     * Anything past the last page read is dropped without a note.
     */
    private fun resources(type: String, page: (String) -> Unit): List<Triple<String, String, String>> {
        val found = mutableListOf<Triple<String, String, String>>()
        var url: String? = "https://management.azure.com/subscriptions/$subscription/resources?api-version=2021-04-01&%24filter=" + enc("resourceType eq '$type'")
        var pages = 0
        while (url != null && pages < MAX_PAGES) {
            page("GET resources")
            val answer = rest.get(url, token())
            if (!answer.ok) throw refused(answer)
            // A missing location becomes an empty string, which only passes the region filter when
            // no region is given.
            answer.json?.get("value")?.forEach { found += Triple(it.get("id").asString(), it.get("name").asString(), it.get("location")?.asString().orEmpty()) }
            url = answer.json?.get("nextLink")?.asString()?.takeIf { it.isNotBlank() }
            pages++
        }
        return found
    }

    private fun metrics(
        resource: String,
        signals: List<Signal>,
        from: Instant,
        to: Instant,
        period: Int,
        page: (String) -> Unit,
    ): Map<String, List<Pair<Long, Double>>> {
        // read has already thrown for any non-AzureMetric source, so this cast holds here.
        val bySignal = signals.associateWith { it.source as AzureMetric }
        val names = enc(bySignal.values.joinToString(",") { it.metric })
        // One request carries all metric names and each distinct aggregation once, comma-joined.
        val aggs = enc(bySignal.values.map { it.aggregation }.distinct().joinToString(","))
        val url =
            "https://management.azure.com$resource/providers/Microsoft.Insights/metrics?api-version=2023-10-01" +
                "&metricnames=$names&aggregation=$aggs&interval=${interval(period)}&timespan=" + enc("$from/$to")
        page("GET Microsoft.Insights/metrics")
        val answer = rest.get(url, token())
        if (!answer.ok) throw refused(answer)
        val out = mutableMapOf<String, List<Pair<Long, Double>>>()
        answer.json?.get("value")?.forEach { metric ->
            val name = metric.get("name")?.get("value")?.asString() ?: return@forEach
            // Several signals may share one metric name; each gets its own point list.
            bySignal.entries.filter { it.value.metric.equals(name, true) }.forEach { (signal, source) ->
                val agg = source.aggregation.replaceFirstChar { it.lowercase() }
                val points =
                    metric.get("timeseries")?.flatMap { it.get("data")?.toList().orEmpty() }
                        ?.mapNotNull { dp ->
                            val v = dp.get(agg)?.takeIf { !it.isNull }?.asDouble() ?: return@mapNotNull null
                            Instant.parse(dp.get("timeStamp").asString()).toEpochMilli() to v * signal.scale
                        }.orEmpty()
                // Sorted because points from several timeseries are flattened together.
                out[signal.id] = points.sortedBy { it.first }
            }
        }
        return out
    }

    /**
     * Picks the grain just below the period in seconds, so 600 gives PT5M and 86400 gives P1D.
     */
    private fun interval(period: Int): String =
        when {
            period < 300 -> "PT1M"
            period < 900 -> "PT5M"
            period < 3_600 -> "PT15M"
            period < 86_400 -> "PT1H"
            else -> "P1D"
        }

    /**
     * URLEncoder form-encodes spaces as "+", which would alter the filter and timespan text, so
     * they become %20.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

    private companion object {
        const val MAX_SERIES = 60
        const val MAX_PAGES = 50
        val DAY: Duration = Duration.ofDays(1)
    }
}
