package com.altatix.cloud.provider

import com.altatix.client.observability.XRayService
import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.logs.LogsQuery
import com.altatix.cloud.logs.LogsResult
import com.altatix.cloud.metrics.MetricsQuery
import com.altatix.cloud.metrics.MetricsResult
import com.altatix.cloud.xray.XRaySummaryPage
import com.altatix.cloud.xray.XRayTraceBatch
import java.time.Instant

/**
 * The one interface every cloud provider implements.
 *
 * Methods default to "not built yet"; [identity] and [check] have no default
 * and must be answered by every cloud.
 *
 * Every method may throw [CallFailure].
 */
interface ProviderSession : AutoCloseable {

    /** The operation behind [identity]'s call. */
    val identityOperation: String

    /** Who the session's credentials name. */
    fun identity(): Identity

    /** Exercise one service, reporting whether access works. */
    fun check(probe: Probe, region: String?): AccessResult

    // ==========================================================================================
    // Reading the cloud. Each default throws a 501 "not built yet" failure.
    // ==========================================================================================

    /** Every resource a [check] probe reaches, already in the common shape. */
    fun inventory(probe: Probe, region: String?, calls: (String) -> Unit = {}): List<CloudResourceResponse> =
        throw CallFailure(501, "Reading ${probe.label} is not built yet.")

    /** A metric's datapoints over a window. */
    fun metrics(query: MetricsQuery, calls: (String) -> Unit = {}): MetricsResult =
        throw CallFailure(
            501,
            "Charts of this cloud's metrics are not built yet: AWS CloudWatch only for now."
        )

    /** Matching log events from a window. */
    fun logs(query: LogsQuery, calls: (String) -> Unit = {}): LogsResult =
        throw CallFailure(
            501,
            "Reading this cloud's logs is not built yet: CloudWatch Logs and Cloud Logging only for now."
        )

    /** One stage of walking into a resource. */
    fun browse(call: BrowseCall, calls: (String) -> Unit = {}): BrowseResult =
        throw CallFailure(
            501,
            "Opening this cloud's resources is not built yet: AWS only for now."
        )

    /** One direct call of the cloud's own API. */
    fun read(call: ReadCall): ReadResult =
        throw CallFailure(501, "Reading this cloud's API directly is not built yet.")

    /** Raw bytes of one object from the cloud's storage, up to [maxBytes]. */
    fun fetch(bucket: String, key: String, region: String?, maxBytes: Int): ByteArray =
        throw CallFailure(
            501,
            "Reading an object from this cloud's storage is not built yet: S3 only for now."
        )

    // ==========================================================================================
    // Traces.
    // ==========================================================================================

    /** Trace summaries matching the filter inside the window. */
    fun traceSummaries(
        region: String,
        from: Instant,
        to: Instant,
        filter: String?,
        next: String?,
    ): XRaySummaryPage =
        throw CallFailure(501, NO_TRACES)

    /** Full traces for the given ids. */
    fun traces(region: String, ids: List<String>): XRayTraceBatch =
        throw CallFailure(501, NO_TRACES)

    /** The service graph inside the window. */
    fun serviceGraph(
        region: String,
        from: Instant,
        to: Instant,
    ): List<XRayService> =
        throw CallFailure(501, NO_TRACES)

    override fun close() {}

    companion object {
        const val NO_TRACES =
            "Reading this cloud's traces is not built yet: AWS X-Ray only for now."
    }
}
