package com.altatix.client.request.kube

/**
 * The last [tail] lines of a pod container's log; with no [container] the pod's first one,
 * and with [previous] the run before the last restart.
 */
data class KubeLogsRequest(
    val context: String,
    val namespace: String,
    val pod: String,
    val container: String? = null,
    val tail: Int,
    val previous: Boolean = false,
    val profile: String? = null,
)
