package com.altatix.cloud.xray

import com.altatix.client.observability.XRayService
import java.time.Instant

/**
 * Port for reading AWS X-Ray data: trace summaries (with paging & filter),
 * full traces, and the service graph.
 */
interface XRayReader : AutoCloseable {
    companion object {
        /** Maximum number of trace IDs per [traces] call. */
        const val MAX_TRACE_IDS = 5
    }

    /**
     * Fetches a page of trace summaries for the given time window and optional
     * filter expression.
     */
    suspend fun traceSummaries(
        region: String,
        from: Instant,
        to: Instant,
        filterExpression: String?,
        nextToken: String?
    ): XRaySummaryPage?

    /**
     * Fetches full traces including segment data for the given trace IDs.
     */
    suspend fun traces(region: String, ids: List<String>): XRayTraceBatch?

    /**
     * Returns the service graph for the given window and region.
     */
    suspend fun serviceGraph(
        region: String,
        from: Instant,
        to: Instant
    ): List<XRayService>?
}
