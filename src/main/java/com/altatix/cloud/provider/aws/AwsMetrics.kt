/*
 * Builds chart series for CloudWatch-backed signals in two phases. First, read lists the metrics
 * that report each signal in that signal's region and narrows them to the requested resources. It
 * then rejects the request if more than MAX_SERIES series match. Otherwise it groups the matches
 * by region and fetches their points, plus an optional baseline one day earlier, through points.
 * Each page of either API call is reported through the page callback, and signals or series
 * without data are collected as text notes in the result.
 */
package com.altatix.cloud.provider.aws

import com.altatix.client.response.cloud.CloudSeriesResponse
import com.altatix.cloud.metrics.AwsMetric
import com.altatix.cloud.metrics.MetricsQuery
import com.altatix.cloud.metrics.MetricsResult
import com.altatix.cloud.metrics.Signal
import com.altatix.cloud.metrics.Signals
import com.altatix.cloud.metrics.Summaries
import com.altatix.cloud.provider.CallFailure
import java.time.Duration
import java.time.Instant
import software.amazon.awssdk.services.cloudwatch.CloudWatchClient
import software.amazon.awssdk.services.cloudwatch.model.Dimension
import software.amazon.awssdk.services.cloudwatch.model.DimensionFilter
import software.amazon.awssdk.services.cloudwatch.model.Metric
import software.amazon.awssdk.services.cloudwatch.model.MetricDataQuery
import software.amazon.awssdk.services.cloudwatch.model.ScanBy

/**
 * Resolves chartable signals against CloudWatch: enumerate the resources that
 * report each metric, then fetch their points in batched reads per region.
 */
internal object AwsMetrics {

    /**
     * Shift used for the baseline window; baseline timestamps are moved forward by the same
     * 86,400,000 ms so they line up with the current window.
     */
    private val DAY: Duration = Duration.ofDays(1)

    /** Most series a single chart may show. */
    const val MAX_SERIES = 60

    fun read(
        client: (region: String) -> CloudWatchClient,
        query: MetricsQuery,
        page: (String) -> Unit,
    ): MetricsResult {
        // Collects notes for the result: signals no resource reports, and series whose window
        // returned no points.
        val missing = mutableListOf<String>()

        // Enumerate every reporting resource, narrowed to the requested resources if any.
        val wanted = query.signals.flatMap { signal ->
            val region = aws(signal).region ?: query.region   // the signal's own region, else the query's
            // The client factory is invoked once per signal here, and again once per region in the
            // fetch phase.
            val found = metrics(client(region), signal, page)
                .filter {
                    // With no requested resources every metric is kept; otherwise a
                    // case-insensitive substring match on the resource name is enough, so "api"
                    // keeps "prod-api".
                    query.resources.isEmpty() ||
                        query.resources.any { r -> resource(signal, it).contains(r, ignoreCase = true) }
                }
            // The note is added only when the resource filter left nothing, whether or not
            // ListMetrics found anything.
            if (found.isEmpty()) missing += "${signal.id}: no resource reports it in $region${signal.whyMissing?.let { " ($it)" }.orEmpty()}"
            found.map { Triple(signal, region, it) }
        }

        // Refuse more series than a chart shows.
        if (wanted.size > MAX_SERIES) throw CallFailure(
            400,
            "${wanted.size} series match; a chart shows at most $MAX_SERIES. " +
                "Name the resources (${wanted.map { resource(it.first, it.third) }.distinct().take(20).joinToString()}…) or fewer signals.",
        )

        // Then fetch points, batched per region.
        val series = wanted.groupBy { it.second }.flatMap { (region, items) ->
            val cw = client(region)
            // The result is keyed by each item's position in this region's list, so index i below
            // refers to the same signal and metric.
            val now = points(cw, items.map { it.first to it.third }, query.from, query.to, query.period, page)
            val before = if (query.baseline)
                // The same item list is passed so baseline indices match those of the current
                // window.
                points(cw, items.map { it.first to it.third }, query.from.minus(DAY), query.to.minus(DAY), query.period, page)
            else emptyMap()
            items.mapIndexed { i, (signal, _, metric) ->
                val (times, values) = now[i] ?: (emptyList<Long>() to emptyList<Double>())
                // A baseline point taken at 10:00 the day before is shifted by DAY to 10:00 in the
                // current window.
                val (bt, bv) = before[i]?.let { (t, v) -> t.map { it + DAY.toMillis() } to v }
                    ?: (emptyList<Long>() to emptyList<Double>())
                // The summary and the missing note both use this resource name, so it is computed
                // once.
                val res = resource(signal, metric)
                CloudSeriesResponse(
                    signal = signal.id, label = signal.label, resource = res, region = region, unit = signal.unit,
                    stat = signal.stat, timestamps = times, values = values,
                    baselineTimestamps = bt, baselineValues = bv,
                    summary = Summaries.of(signal, res, times, values, bv, query.period),
                    icon = signal.icon,
                )
            }
        }

        // Series without any points are reported as missing.
        series.filter { it.values.isEmpty() }
            .forEach { missing += "${it.signal} ${it.resource}: no points in the window${find(it.signal)?.whyMissing?.let { " ($it)" }.orEmpty()}" }

        // The third list is always empty here.
        return MetricsResult(series, missing, emptyList())
    }

    private fun find(id: String): Signal? = Signals.find(id)

    /**
     * Lists the metrics matching the signal's namespace, metric name and dimension names; a
     * dimension with a fixed value is also filtered by that value.
     */
    private fun metrics(cw: CloudWatchClient, signal: Signal, page: (String) -> Unit): List<Metric> {
        val source = aws(signal)
        return cw.listMetricsPaginator {
            it.namespace(source.namespace).metricName(source.metric).dimensions(
                source.dimensions.map { d ->
                    DimensionFilter.builder().name(d).apply { source.fixed[d]?.let(::value) }.build()
                },
            )
        }.flatMap {
            // Reported once per ListMetrics page fetched.
            page("cloudwatch:ListMetrics")
            it.metrics()
        }.filter {
            // Keep only metrics whose dimensions are exactly the ones the signal declares.
            it.dimensions().map { d -> d.name() }.toSet() == source.dimensions.toSet()
        }.distinctBy { metric ->
            // Collapse metrics carrying the same dimension names and values.
            metric.dimensions().sortedBy { it.name() }.joinToString { "${it.name()}=${it.value()}" }
        }
    }

    /**
     * A signal whose source is not an AwsMetric fails the request with status 400.
     */
    private fun aws(signal: Signal): AwsMetric = signal.source as? AwsMetric
        ?: throw CallFailure(400, "${signal.id} is not a CloudWatch signal.")

    /**
     * Fetches the points of each (signal, metric), scaled by the signal's scale,
     * keyed by the pair's index in [items].
     */
    private fun points(
        cw: CloudWatchClient,
        items: List<Pair<Signal, Metric>>,
        from: Instant,
        to: Instant,
        period: Int,
        page: (String) -> Unit,
    ): Map<Int, Pair<List<Long>, List<Double>>> {
        // Accumulates points per item index across chunks and response pages.
        val out = HashMap<Int, Pair<MutableList<Long>, MutableList<Double>>>()
        // Queries go out in chunks of 500.
        items.indices.chunked(500).forEach { chunk ->
            val queries = chunk.map { i ->
                val (signal, metric) = items[i]
                // The id carries the item's index in the whole list, not within the chunk, so item
                // 512 becomes "m512" and is found again below.
                MetricDataQuery.builder().id("m$i").returnData(true).metricStat {
                    it.metric(
                        Metric.builder().namespace(metric.namespace()).metricName(metric.metricName())
                            .dimensions(metric.dimensions().map { d ->
                                Dimension.builder().name(d.name()).value(d.value()).build()
                            }).build(),
                    ).period(period).stat(signal.stat)
                }.build()
            }
            cw.getMetricDataPaginator {
                it.metricDataQueries(queries).startTime(from).endTime(to)
                    .scanBy(ScanBy.TIMESTAMP_ASCENDING)
            }.forEach { response -> page("cloudwatch:GetMetricData")
                for (result in response.metricDataResults()) {
                    // Recovers the item index from the query id built above.
                    val i = result.id().removePrefix("m").toInt()
                    val scale = items[i].first.scale
                    val (t, v) = out.getOrPut(i) { mutableListOf<Long>() to mutableListOf() }
                    t += result.timestamps().map { ts -> ts.toEpochMilli() }
                    // Every value is multiplied by the signal's scale before it is stored.
                    v += result.values().map { value -> value * scale }
                }
            }
        }
        // Items with no returned results have no entry; read falls back to empty lists for them.
        return out.mapValues { (_, series) ->        // pagination hands points over page by page
            series.first.zip(series.second).sortedBy { it.first }.let { z -> z.map { it.first } to z.map { it.second } }
        }
    }

    /**
     * Names the resource by the values of the signal's non-fixed dimensions, falling
     * back to all dimension values, then to the metric name.
     */
    private fun resource(signal: Signal, metric: Metric): String {
        // For dimensions [LoadBalancer, AvailabilityZone] where AvailabilityZone is fixed, the
        // name comes from the LoadBalancer value alone; several non-fixed values are joined with
        // "/".
        val keys = aws(signal).dimensions.filterNot { aws(signal).fixed.containsKey(it) }
        return keys.mapNotNull { key -> metric.dimensions().firstOrNull { it.name() == key }?.value() }
            .joinToString("/")
            .ifEmpty { metric.dimensions().joinToString("/") { it.value() }.ifEmpty { metric.metricName() } }
    }
}
