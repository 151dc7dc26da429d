package com.altatix.client.request.kube

/** One object's detail sheet: the [kind] and [name] of it in a kubeconfig [context]. */
data class KubeDescribeRequest(
    val context: String,
    val kind: String,
    val name: String,
    val namespace: String? = null,
    val profile: String? = null,
)
