package com.altatix.cloud.provider.gcp

import com.altatix.client.response.cloud.CloudSeriesResponse
import com.altatix.cloud.metrics.GcpMetric
import com.altatix.cloud.metrics.MetricsQuery
import com.altatix.cloud.metrics.MetricsResult
import com.altatix.cloud.metrics.Signal
import com.altatix.cloud.metrics.Summaries
import com.altatix.cloud.provider.CallFailure
import com.altatix.cloud.provider.rest.RestAnswer
import com.altatix.cloud.provider.rest.RestClient

import java.net.HttpURLConnection
import java.net.URLEncoder
import java.time.Duration
import java.time.Instant

import kotlin.text.Charsets

import tools.jackson.databind.JsonNode

/**
 * Reads time series from Cloud Monitoring (`timeSeries.list`).
 *
 * Each signal is its own request; grouping within a signal (per VM,
 * per service) is left to the API's reducer.
 */
internal class GcpMetrics(
    private val rest: RestClient,
    private val token: () -> String,
    private val project: String,
    private val refused: (RestAnswer) -> CallFailure,
) {

    fun read(query: MetricsQuery, page: (String) -> Unit): MetricsResult {
        val missing = mutableListOf<String>()
        val series = query.signals.flatMap { signal ->
            val source = signal.source as? GcpMetric
                ?: throw CallFailure(
                    HttpURLConnection.HTTP_BAD_REQUEST,
                    "${signal.id} is not a Cloud Monitoring signal.",
                )

            val now = list(source, signal, query.from, query.to, query.period, page)
                .filter { (resource, _) ->
                    query.resources.isEmpty() || query.resources.any { resource.contains(it, ignoreCase = true) }
                }

            // Also reached when series exist but the resource filter drops them all, so the
            // message then blames the project.
            if (now.isEmpty()) {
                val why = signal.whyMissing?.let { " ($it)" } ?: ""
                missing += "${signal.id}: nothing in project $project reports it$why"
            }

            // The baseline is the same window one day earlier, read in one request.
            val before = if (query.baseline && now.isNotEmpty()) {
                list(source, signal, query.from - DAY, query.to - DAY, query.period, page).toMap()
            } else {
                emptyMap()
            }

            now.map { (resource, points) ->
                val baseline = before[resource]
                CloudSeriesResponse(
                    signal     = signal.id,
                    label      = signal.label,
                    resource   = resource,
                    null,
                    unit       = signal.unit,
                    stat       = signal.stat,
                    timestamps = points.map { it.first },
                    values     = points.map { it.second },
                    baselineTimestamps  = baseline?.map { (at, _) -> at + DAY.toMillis() } ?: emptyList(),
                    baselineValues      = baseline?.map { (_, v) -> v } ?: emptyList(),
                    summary    = Summaries.of(
                        signal, resource,
                        points.map { it.first }, points.map { it.second },
                        baseline?.map { (_, v) -> v } ?: emptyList(),
                        query.period,
                    ),
                    icon       = signal.icon,
                )
            }
        }

        // The count spans every signal and is checked only after all requests have run, so an
        // oversized answer still costs every call.
        if (series.size > MAX_SERIES) {
            throw CallFailure(
                HttpURLConnection.HTTP_BAD_REQUEST,
                "${series.size} series match; a chart shows at most $MAX_SERIES. Name the resources.",
            )
        }
        return MetricsResult(series, missing, emptyList())
    }

    /** Pages through `timeSeries.list`; returns one entry per reported resource, points sorted by time. */
    private fun list(
        source: GcpMetric,
        signal: Signal,
        from: Instant,
        to: Instant,
        period: Int,
        page: (String) -> Unit,
    ): List<Pair<String, List<Pair<Long, Double>>>> {
        val filter = listOfNotNull("metric.type = \"${source.type}\"", source.filter)
            .joinToString(" AND ")

        val params = linkedMapOf(
            "filter" to filter,
            "interval.startTime" to from.toString(),
            "interval.endTime" to to.toString(),
            "aggregation.alignmentPeriod" to "${period}s",
            "aggregation.perSeriesAligner" to source.aligner,
        )
        // With a reducer, series are grouped by the label the catalog
        // declared as the line's name: one line per label value.
        source.reducer?.let {
            params["aggregation.crossSeriesReducer"] = it
            params["aggregation.groupByFields"] = "resource.labels.${source.resourceLabel}"
        }

        // resource label -> values, accumulated across pages.
        val grouped = linkedMapOf<String, MutableList<Pair<Long, Double>>>()
        var pageToken: String? = null
        var calls = 0

        do {
            page("GET monitoring/v3/timeSeries")
            val paging = pageToken?.let { "pageToken" to it }
            val url = "https://monitoring.googleapis.com/v3/projects/${enc(project)}/timeSeries?" +
                (params + listOfNotNull(paging)).entries.joinToString("&") { "${it.key}=${enc(it.value)}" }

            // The token is fetched again for every page.
            val answer = rest.get(url, token())
            // Any refused page fails the whole read, discarding earlier pages.
            if (!answer.ok) throw refused(answer)
            // A body without JSON ends paging but keeps what earlier pages gathered.
            val node = answer.json ?: break

            node["timeSeries"]?.forEach { ts ->
                val resource = label(ts, source.resourceLabel)
                // Series sharing a label merge into one bucket, even across pages; a series with
                // no usable points still yields an entry.
                val bucket = grouped.getOrPut(resource) { mutableListOf() }

                // Points whose value has no recognised kind are skipped; the rest are multiplied
                // by the signal's scale.
                ts["points"]?.forEach { point ->
                    val number = value(point["value"]) ?: return@forEach
                    // Each point is stamped with the END of its interval.
                    val endEpochMs = Instant.parse(point["interval"]["endTime"].asString()).toEpochMilli()
                    bucket += endEpochMs to number * signal.scale
                }
            }
            // A blank token counts as the last page; otherwise the same request would repeat until
            // the page limit.
            pageToken = node["nextPageToken"]?.asString()?.ifBlank { null }
        } while (pageToken != null && ++calls < MAX_PAGES)

        // Merged series and pages arrive in no time order, hence the sort.
        return grouped.map { (resource, points) -> resource to points.sortedBy { it.first } }
    }

    // The label may sit on the resource or on the series' metric. Look
    // in both, then fall back to all resource label values joined.
    private fun label(ts: JsonNode, key: String): String =
        ts["resource"]?.get("labels")?.get(key)?.asString()
            ?: ts["metric"]?.get("labels")?.get(key)?.asString()
            ?: ts["resource"]?.get("labels")?.properties()
                ?.joinToString("/") { it.value.asString() }
            ?: "?"

    // A `typedValue` is an object whose key name says which kind of
    // value it holds. Distributions collapse to their mean.
    private fun value(v: JsonNode?): Double? =
        v?.get("doubleValue")?.asDouble()
            ?: v?.get("int64Value")?.asString()?.toDoubleOrNull()
            ?: v?.get("distributionValue")?.get("mean")?.asDouble()

    private fun enc(text: String): String = URLEncoder.encode(text, Charsets.UTF_8)

    private companion object {
        // Most series one answer may hold, and most pages read per request.
        const val MAX_SERIES = 60
        const val MAX_PAGES = 50
        val DAY: Duration = Duration.ofDays(1)
    }
}
