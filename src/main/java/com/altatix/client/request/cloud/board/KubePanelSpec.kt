package com.altatix.client.request.cloud.board

/** Kubernetes objects of one kind ([list]) read through a kubeconfig [context]. */
data class KubePanelSpec(
    val context: String,
    val list: String,
    val namespace: String? = null,
) : CloudPanelSpec
