package com.altatix.cloud.kube

/**
 * One live line read from a followed pod log; the follow itself lives in [KubeManager].
 */
data class KubeLogLine(val at: Long, val text: String)
