package com.altatix.client.response.kube

/** One Kubernetes object as a row: its name, namespace, creation time (epoch ms) and pod selector. */
data class KubeObjectResponse(
    val name: String,
    val namespace: String? = null,
    val createdAt: Long? = null,
    val selector: Map<String, String> = emptyMap(),
)
