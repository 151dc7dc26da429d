/*
 * Defines a fixed catalogue of browsable Kubernetes resource kinds, each pairing a plural id and
 * display label with an apiVersion, kind name, namespace scope and display group. The lookup scans
 * this list in order and returns the first entry whose id matches exactly or whose kind matches
 * ignoring case, or null when nothing matches.
 */
package com.altatix.cloud.kube

/**
 * The resource kinds that can be browsed, each with a friendly label and a group.
 */
object KubeKinds {

    /**
     * Only nodes and namespaces are cluster-scoped here. Because the id match is case-sensitive,
     * "deployment" finds Deployment through its kind, but "Deployments" matches neither the id
     * "deployments" nor the kind "Deployment", so the lookup returns null.
     */
    val ALL: List<KubeKind> = listOf(
        KubeKind("pods", "Pods", "v1", "Pod", namespaced = true, group = "Workloads"),
        KubeKind("deployments", "Deployments", "apps/v1", "Deployment", namespaced = true, group = "Workloads"),
        KubeKind("statefulsets", "StatefulSets", "apps/v1", "StatefulSet", namespaced = true, group = "Workloads"),
        KubeKind("daemonsets", "DaemonSets", "apps/v1", "DaemonSet", namespaced = true, group = "Workloads"),
        KubeKind("jobs", "Jobs", "batch/v1", "Job", namespaced = true, group = "Workloads"),
        KubeKind("cronjobs", "CronJobs", "batch/v1", "CronJob", namespaced = true, group = "Workloads"),
        KubeKind("horizontalpodautoscalers", "Autoscalers", "autoscaling/v2", "HorizontalPodAutoscaler", namespaced = true, group = "Workloads"),
        KubeKind("services", "Services", "v1", "Service", namespaced = true, group = "Network"),
        KubeKind("ingresses", "Ingresses", "networking.k8s.io/v1", "Ingress", namespaced = true, group = "Network"),
        KubeKind("configmaps", "ConfigMaps", "v1", "ConfigMap", namespaced = true, group = "Config"),
        KubeKind("secrets", "Secrets", "v1", "Secret", namespaced = true, group = "Config"),
        KubeKind("persistentvolumeclaims", "Volume claims", "v1", "PersistentVolumeClaim", namespaced = true, group = "Storage"),
        KubeKind("nodes", "Nodes", "v1", "Node", namespaced = false, group = "Cluster"),
        KubeKind("namespaces", "Namespaces", "v1", "Namespace", namespaced = false, group = "Cluster"),
        KubeKind("events", "Events", "v1", "Event", namespaced = true, group = "Cluster"),
    )

    /**
     * Looks a kind up by either its [KubeKind.id] or its API [KubeKind.kind], the latter ignoring case.
     */
    fun of(id: String): KubeKind? = ALL.find { it.id == id || it.kind.equals(id, ignoreCase = true) }
}
