package com.altatix.client.response.kube

/** One object's detail sheet: the object, its conditions, containers, events, matched pods and manifest. */
data class KubeDescribeResponse(
    val context: String,
    val object_: KubeObjectResponse,
    val labels: Map<String, String>,
    val owner: String?,
    val conditions: List<KubeConditionResponse>,
    val containers: List<KubeContainerResponse>,
    val events: List<KubeObjectResponse>,
    val pods: List<KubeObjectResponse>,
    val rawYaml: String,
    val generatedAt: Long,
)
