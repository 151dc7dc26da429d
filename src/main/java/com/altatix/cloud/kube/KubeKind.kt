package com.altatix.cloud.kube

/** Describes one browsable resource kind, with its display label and group. */
data class KubeKind(
    val id: String,
    val label: String,
    val apiVersion: String,
    val kind: String,
    val namespaced: Boolean,
    val group: String,
)
