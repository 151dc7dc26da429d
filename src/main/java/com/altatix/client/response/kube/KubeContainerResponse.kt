package com.altatix.client.response.kube

/** One container of a pod or of a workload's pod template, with its state when it has one. */
data class KubeContainerResponse(
    val name: String,
    val image: String?,
    val init: Boolean,
    val state: String?,
    val ready: Boolean?,
    val restartCount: Int?,
    val reason: String?,
    val message: String?,
    val startedAt: String?,
    val lastTerminationReason: String?,
    val lastExitCode: Int?,
    val lastFinishedAt: String?,
    val requests: Map<String, String>,
    val limits: Map<String, String>,
    val ports: List<String>,
    val envVars: Int,
)
