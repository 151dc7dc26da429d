package com.altatix.client.response.kube

/** An AWS profile ranked for reaching a cluster, with the reasons for its [score]. */
data class KubeProfileResponse(
    val ref: String,
    val account: String?,
    val session: String,
    val signIn: String?,
    val score: Int,
    val because: List<String>,
)
