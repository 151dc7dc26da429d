/*
 * Bundles the two Kubernetes chat tools, giving the kubeconfig reader the KubeManager and the
 * EKS-add tool the CloudManager.
 */
package com.altatix.cloud.chat

import com.altatix.chatagent.AiTool
import com.altatix.cloud.CloudManager
import com.altatix.cloud.kube.KubeManager

/** The Kubernetes tools. */
object KubeTools {
    fun all(cloud: CloudManager, kube: KubeManager): List<AiTool> = listOf(
        KubeContextsTool(kube),
        ShowKubeAddEksTool(cloud),
    )
}
