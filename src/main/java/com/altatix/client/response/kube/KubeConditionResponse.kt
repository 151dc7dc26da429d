package com.altatix.client.response.kube

/** One of an object's status conditions, as `kubectl describe` lists them. */
data class KubeConditionResponse(
    val type: String,
    val status: String,
    val reason: String?,
    val message: String?,
    val lastTransitionTime: String?,
)
