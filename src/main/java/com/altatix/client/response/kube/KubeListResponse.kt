package com.altatix.client.response.kube

/**
 * One listing of a kind in a context, or the refusal that stopped it: its [error], [status]
 * and, for a 403, the [identity] the cluster turned away.
 */
data class KubeListResponse(
    val context: String,
    val kind: String,
    val namespace: String?,
    val items: List<KubeObjectResponse> = emptyList(),
    val error: String? = null,
    val status: Int? = null,
    val identity: String? = null,
    val timestamp: Long,
)
