package com.altatix.cloud.provider.aws

import com.altatix.client.observability.XRayService
import com.altatix.cloud.provider.CallFailure
import com.altatix.cloud.xray.XRayReader
import com.altatix.cloud.xray.XRaySummaryPage
import com.altatix.cloud.xray.XRayTrace
import com.altatix.cloud.xray.XRayTraceBatch
import java.time.Duration
import java.time.Instant
import software.amazon.awssdk.services.xray.XRayClient
import software.amazon.awssdk.services.xray.model.Service
import software.amazon.awssdk.services.xray.model.TimeRangeType

/**
 * Reads trace summaries, trace segment documents and the service graph from X-Ray.
 */
public object AwsXRay {
    /** The longest window [summaries] accepts. */
    public val MAX_WINDOW: Duration = Duration.ofHours(6)

    /** One page of summaries over `[from, to]`; `next` is the reply's `nextToken`. */
    public fun summaries(
        client: XRayClient,
        from: Instant,
        to: Instant,
        filter: String?,
        next: String?,
    ): XRaySummaryPage {
        // Equal instants are rejected, while a window of exactly six hours passes.
        if (!to.isAfter(from) || Duration.between(from, to) > MAX_WINDOW) {
            throw CallFailure(
                400,
                "A trace summary window is from before to, at most 6 hours.",
            )
        }
        val reply =
            client.getTraceSummaries {
                it
                    .startTime(from)
                    .endTime(to)
                    .timeRangeType(TimeRangeType.EVENT)
                    .filterExpression(filter)
                    .nextToken(next)
            }
        // Summaries without an id are dropped.
        return XRaySummaryPage(
            ids = reply.traceSummaries().mapNotNull { it.id() },
            next = reply.nextToken(),
        )
    }

    /** The traces behind [ids] (one to five), each with the documents of its segments. */
    public fun traces(client: XRayClient, ids: List<String>): XRayTraceBatch {
        // An empty list is rejected as well as one longer than the limit.
        if (ids.size !in 1..XRayReader.MAX_TRACE_IDS) {
            throw CallFailure(
                400,
                "BatchGetTraces reads 1 to 5 trace ids at once.",
            )
        }
        val documents = LinkedHashMap<String, MutableList<String>>()
        val unprocessed = LinkedHashSet<String>()
        // The paginator follows the reply tokens, so every page is read before returning.
        client.batchGetTracesPaginator { it.traceIds(ids) }.forEach { page ->
            page.traces().forEach { trace ->
                val id = trace.id() ?: return@forEach
                // Segments of an id that recurs across pages are merged into one entry; the map
                // keeps the order ids were first seen.
                documents.getOrPut(id) { mutableListOf() }
                    .addAll(trace.segments().mapNotNull { it.document() })
            }
            unprocessed.addAll(page.unprocessedTraceIds())
        }
        return XRayTraceBatch(
            traces = documents.map { (id, segments) -> XRayTrace(id, segments) },
            unprocessed = (unprocessed - documents.keys).toList(),
        )
    }

    /**
     * The service graph over `[from, to]`, one entry per service name, with request
     * and error counts summed over the nodes sharing that name, busiest first.
     */
    public fun services(client: XRayClient, from: Instant, to: Instant): List<XRayService> =
        client
            .getServiceGraphPaginator { it.startTime(from).endTime(to) }
            .flatMap { it.services() }
            // Nodes without a name and `client` nodes are left out.
            .filter { it.name() != null && it.type() != "client" }
            .groupBy { it.name() }
            .map { (name, services) ->
                XRayService(
                    name = name!!,
                    type = services.firstNotNullOfOrNull { it.type() },
                    requests = sum(services) { it.summaryStatistics()?.totalCount() },
                    errors = sum(services, ::errors),
                )
            }.sortedWith(compareByDescending<XRayService> { it.requests ?: -1L }.thenBy { it.name })

    /** One node's errors plus faults, or null when it reported neither. */
    private fun errors(service: Service): Long? =
        service.summaryStatistics()?.let { stats ->
            val error = stats.errorStatistics()?.totalCount()
            val fault = stats.faultStatistics()?.totalCount()
            // Null only when both counts are absent; a missing side counts as zero, so errors 3
            // with no faults gives 3.
            if (error == null && fault == null) null else (error ?: 0) + (fault ?: 0)
        }

    /** A metric absent from every node stays null instead of summing to zero. */
    private fun sum(services: List<Service>, count: (Service) -> Long?): Long? {
        val present = services.mapNotNull(count)
        // With no node reporting the metric the result is null, not 0; otherwise nodes that lack
        // it are skipped.
        return if (present.isEmpty()) null else present.sum()
    }
}
