/*
 * Declares the suspending operations behind the cloud features. They find, add, check and remove
 * connections, sign in, and read what a connection holds through inventory, browsing, reads,
 * Terraform state, metrics, logs, breakdowns, activity and X-Ray. Every method is suspend, so
 * callers need a coroutine. Connections are addressed by a string id, which check, remove,
 * inventory and xray take.
 */
package com.altatix.cloud

import com.altatix.client.request.cloud.CloudBreakdownRequest
import com.altatix.client.request.cloud.CloudBrowseRequest
import com.altatix.client.request.cloud.CloudConnectRequest
import com.altatix.client.request.cloud.CloudLogsRequest
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.request.cloud.CloudReadRequest
import com.altatix.client.request.cloud.CloudSignInRequest
import com.altatix.client.request.cloud.TerraformStateRequest
import com.altatix.client.response.cloud.CloudActivityResponse
import com.altatix.client.response.cloud.CloudBreakdownResponse
import com.altatix.client.response.cloud.CloudBrowseResponse
import com.altatix.client.response.cloud.CloudConnectionResponse
import com.altatix.client.response.cloud.CloudDiscoveryResponse
import com.altatix.client.response.cloud.CloudInventoryResponse
import com.altatix.client.response.cloud.CloudLogsResponse
import com.altatix.client.response.cloud.CloudMetricsResponse
import com.altatix.client.response.cloud.CloudReadResponse
import com.altatix.client.response.cloud.CloudSignInResponse
import com.altatix.client.response.cloud.TerraformStateResponse
import com.altatix.cloud.xray.XRayReader

interface CloudManager {
    suspend fun discover(): CloudDiscoveryResponse
    suspend fun connections(): List<CloudConnectionResponse>
    suspend fun connect(request: CloudConnectRequest): CloudConnectionResponse
    suspend fun check(id: String): CloudConnectionResponse
    suspend fun remove(id: String): List<CloudConnectionResponse>
    suspend fun signIn(request: CloudSignInRequest): CloudSignInResponse
    /**
     * A call with only id passes service and region as null and fresh as true; how each filter
     * narrows the result is up to the implementation.
     */
    suspend fun inventory(id: String, service: String? = null, region: String? = null, fresh: Boolean = true): List<CloudInventoryResponse>
    suspend fun browse(request: CloudBrowseRequest): CloudBrowseResponse
    suspend fun read(request: CloudReadRequest): CloudReadResponse
    suspend fun terraformState(request: TerraformStateRequest): TerraformStateResponse
    suspend fun metrics(request: CloudMetricsRequest): CloudMetricsResponse
    suspend fun logs(request: CloudLogsRequest): CloudLogsResponse
    suspend fun breakdown(request: CloudBreakdownRequest): CloudBreakdownResponse
    /**
     * Callers that omit limit pass 200.
     */
    suspend fun activity(limit: Int = 200): List<CloudActivityResponse>
    /**
     * The default body always throws CloudException with status 501, so an implementation must
     * override xray to return a reader.
     */
    suspend fun xray(id: String): XRayReader = throw CloudException(501, "This build does not read AWS X-Ray.")
}
