package com.altatix.client.observability

/** Why traces may not arrive: the cluster's instrumentation counts, and the one workload asked about. */
data class KubeTracingDiagnosis(
    val instrumentations: List<KubeInstrumentation>,
    val totalWorkloads: Int,
    val annotatedWorkloads: Int,
    val instrumentedPods: Int,
    val otelConfiguredWorkloads: Int,
    val workload: KubeWorkloadTracing?,
)
