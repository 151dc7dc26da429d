package com.altatix.client.request.kube

/** Adds the EKS [cluster] in [region] to the kubeconfig, signed in as the AWS [profile]. */
data class KubeAddEksRequest(
    val cluster: String,
    val region: String,
    val profile: String,
)
