package com.altatix.client.response.kube

/**
 * One context of the kubeconfig: how it signs in ([auth]) and, for an EKS cluster, its name,
 * region, account and the AWS profile the app signs in to it as.
 */
data class KubeContextResponse(
    val name: String,
    val current: Boolean = false,
    val auth: String,
    val eksCluster: String? = null,
    val eksRegion: String? = null,
    val account: String? = null,
    val suggestedProfile: String? = null,
)
