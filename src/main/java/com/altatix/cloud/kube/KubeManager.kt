package com.altatix.cloud.kube

import com.altatix.client.observability.KubeTraceBackend
import com.altatix.client.observability.KubeTracingDiagnosis
import com.altatix.client.request.kube.KubeAddEksRequest
import com.altatix.client.request.kube.KubeDescribeRequest
import com.altatix.client.request.kube.KubeLogsRequest
import com.altatix.client.response.cloud.CloudLogsResponse
import com.altatix.client.response.kube.KubeContextResponse
import com.altatix.client.response.kube.KubeDescribeResponse
import com.altatix.client.response.kube.KubeListResponse
import kotlinx.coroutines.flow.Flow

/**
 * The Kubernetes module: reads a cluster through typed requests and responses.
 */
interface KubeManager {

    /** The clusters this machine's kubeconfig already knows. */
    suspend fun contexts(): List<KubeContextResponse>

    /**
     * A watched read of one resource kind in a cluster context, as a stream of
     * list responses.
     */
    fun watch(
        context: String,
        kind: String,
        namespace: String?,
        profile: String? = null,
    ): Flow<KubeListResponse>

    /** One resource's detail sheet, read fresh. */
    suspend fun describe(request: KubeDescribeRequest): KubeDescribeResponse

    /**
     * Assemble a kubeconfig context for an EKS cluster and return the fresh
     * context list.
     */
    suspend fun addEks(request: KubeAddEksRequest): List<KubeContextResponse>

    /** A render-and-done tail of one pod's container log. */
    suspend fun logs(request: KubeLogsRequest): CloudLogsResponse

    /**
     * The live tail: a stream of lines a pod container's log is writing,
     * starting from the last [tail] lines.
     */
    fun follow(
        context: String,
        namespace: String,
        pod: String,
        container: String,
        tail: Int,
        profile: String? = null,
    ): Flow<List<KubeLogLine>>

    /**
     * Name the tracing backends running in a cluster, matched over the
     * cluster's Services (see [KubeTraceBackends]).
     */
    suspend fun traceBackends(
        context: String,
        profile: String? = null,
    ): List<KubeTraceBackend>

    /**
     * Open a port-forward to one cluster Service on [port], the way `kubectl
     * port-forward svc/<service>` does. The returned [KubeForward] is the live
     * forward.
     */
    suspend fun forward(
        context: String,
        profile: String?,
        namespace: String,
        service: String,
        port: Int,
    ): KubeForward

    /**
     * Diagnose why a workload's spans are not reaching a tracing backend,
     * returned as a [KubeTracingDiagnosis].
     */
    suspend fun diagnoseTracing(
        context: String,
        profile: String?,
        namespace: String?,
        kind: String?,
        name: String?,
    ): KubeTracingDiagnosis
}
