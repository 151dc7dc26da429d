/*
 * Reports how far OpenTelemetry auto-instrumentation reaches in a cluster, either across all
 * namespaces or within one. `diagnose` lists workloads and pods once, and every count and the
 * optional single-workload report are computed from those same two lists, so the figures are
 * consistent with each other. `Instrumentation` resources are listed across all namespaces,
 * whatever namespace was asked for. The pod-template helpers accept a null template and answer
 * false, empty or null, so workloads without a spec still count.
 */
package com.altatix.cloud.kube

import com.altatix.client.observability.KubeInstrumentation
import com.altatix.client.observability.KubeTracingDiagnosis
import com.altatix.client.observability.KubeWorkloadTracing
import com.altatix.cloud.CloudException
import io.fabric8.kubernetes.api.model.Container
import io.fabric8.kubernetes.api.model.Pod
import io.fabric8.kubernetes.api.model.PodTemplateSpec
import io.fabric8.kubernetes.client.KubernetesClient
import io.fabric8.kubernetes.client.KubernetesClientException
import io.fabric8.kubernetes.client.dsl.base.ResourceDefinitionContext

// Diagnoses OpenTelemetry tracing in a cluster: the operator's `Instrumentation`
// custom resources, the workloads annotated for injection, the pods that were
// injected, and the workloads that set OTEL_ variables themselves.
object KubeTracing {

    /**
     * This is a prefix, not a full key: any annotation key that starts with it counts in
     * `annotated()`, whatever follows.
     */
    const val INJECT = "instrumentation.opentelemetry.io/inject-"

    /**
     * This is matched with `startsWith` against the names of a pod's init containers, so suffixed
     * names still count as injected.
     */
    private const val INIT = "opentelemetry-auto-instrumentation"

    /**
     * The order here sets the order of `injectedLanguages`. Each entry is tested as a top-level
     * key of an `Instrumentation` spec.
     */
    private val LANGUAGES = listOf("java", "nodejs", "python", "dotnet", "go", "apacheHttpd", "nginx")

    /**
     * A generic resource context is used because `Instrumentation` has no typed model here. It is
     * marked namespaced so that `inAnyNamespace()` can list it.
     */
    private val INSTRUMENTATION =
        ResourceDefinitionContext.Builder()
            .withGroup("opentelemetry.io")
            .withVersion("v1alpha1")
            .withKind("Instrumentation")
            .withPlural("instrumentations")
            .withNamespaced(true)
            .build()

    /**
     * A blank or null namespace means every namespace. The kind is checked before the namespace
     * and name, so a name given without a kind fails on the kind message.
     */
    fun diagnose(client: KubernetesClient, namespace: String?, kind: String?, name: String?): KubeTracingDiagnosis {
        // Naming a kind or a name asks about one workload, which then needs a valid
        // kind, its namespace and its name.
        val focus = if (kind != null || name != null) {
            (kindOf(kind) ?: throw CloudException(400, "Name a Deployment, StatefulSet or DaemonSet."))
                .also {
                    // The namespace and name must both be non-blank, or the call ends with a 400
                    // `CloudException`.
                    require(!namespace.isNullOrBlank() && !name.isNullOrBlank()) {
                        throw CloudException(400, "Name the workload's namespace and name.")
                    }
                } to name!!
        } else {
            // With no focus, the result carries counts only, and its `workload` is null.
            null
        }

        val workloads = workloads(client, namespace)
        // Pods follow the same namespace rule as workloads, so both lists cover the same scope.
        val pods = if (namespace.isNullOrBlank()) {
            client.pods().inAnyNamespace().list().items
        } else {
            client.pods().inNamespace(namespace).list().items
        }

        // The workload is looked up in the list already fetched, matching both kind and name. A
        // miss is a 404 rather than an empty report.
        val focused = focus?.let { (focusKind, focusName) ->
            val workload = workloads.firstOrNull { it.kind == focusKind && it.name == focusName }
                ?: throw CloudException(404, "There is no $focusKind $focusName in $namespace.")
            // `instrumented` is true as soon as one pod in the workload's namespace matches its
            // selector and carries the injected init container.
            KubeWorkloadTracing(
                namespace = workload.namespace,
                kind = workload.kind,
                name = workload.name,
                annotated = workload.template.annotated(),
                instrumented = pods.any { pod ->
                    pod.metadata?.namespace == workload.namespace &&
                        workload.selects(pod) &&
                        pod.injected()
                },
                otelConfigured = workload.template.otelEnv(),
                language = workload.template.language(),
            )
        }

        // `instrumentedPods` counts every injected pod in scope, including pods that belong to no
        // listed workload.
        return KubeTracingDiagnosis(
            instrumentations = instrumentations(client),
            totalWorkloads = workloads.size,
            annotatedWorkloads = workloads.count { it.template.annotated() },
            instrumentedPods = pods.count { it.injected() },
            otelConfiguredWorkloads = workloads.count { it.template.otelEnv() },
            workload = focused,
        )
    }

    /**
     * Only `matchLabels` is kept as the selector. With no labels the selector is empty, and
     * `selects` then matches no pod at all. For example, selector {app: web} matches a pod
     * labelled {app: web, tier: api}.
     */
    private class Workload(
        val kind: String,
        val namespace: String,
        val name: String,
        val template: PodTemplateSpec?,
        val selector: Map<String, String>,
    )

    /**
     * The input is case-insensitive and a plural is accepted. For example, "Deployments" becomes
     * "deployments", then "deployment", and maps to "Deployment". Unknown text or null gives null.
     */
    private fun kindOf(kind: String?): String? =
        when (kind?.lowercase()?.removeSuffix("s")) {
            "deployment" -> "Deployment"
            "statefulset" -> "StatefulSet"
            "daemonset" -> "DaemonSet"
            else -> null
        }

    /**
     * This makes three list calls, one per kind. Deployments come first, then StatefulSets, then
     * DaemonSets.
     */
    private fun workloads(client: KubernetesClient, namespace: String?): List<Workload> {
        val apps = client.apps()
        val all = namespace.isNullOrBlank()
        val deployments = if (all) apps.deployments().inAnyNamespace() else apps.deployments().inNamespace(namespace)
        val statefulSets = if (all) apps.statefulSets().inAnyNamespace() else apps.statefulSets().inNamespace(namespace)
        val daemonSets = if (all) apps.daemonSets().inAnyNamespace() else apps.daemonSets().inNamespace(namespace)

        return deployments.list().items.map {
            Workload("Deployment", it.metadata.namespace, it.metadata.name, it.spec?.template, it.spec?.selector?.matchLabels.orEmpty())
        } +
            statefulSets.list().items.map {
                Workload("StatefulSet", it.metadata.namespace, it.metadata.name, it.spec?.template, it.spec?.selector?.matchLabels.orEmpty())
            } +
            daemonSets.list().items.map {
                Workload("DaemonSet", it.metadata.namespace, it.metadata.name, it.spec?.template, it.spec?.selector?.matchLabels.orEmpty())
            }
    }

    // The operator's CRD may not be installed or readable, and that is a finding,
    // not an error.
    private fun instrumentations(client: KubernetesClient): List<KubeInstrumentation> {
        // A 404 (the CRD is absent) or a 403 (listing is forbidden) yields an empty list. Any
        // other client error propagates to the caller.
        val items = try {
            client.genericKubernetesResources(INSTRUMENTATION).inAnyNamespace().list().items
        } catch (e: KubernetesClientException) {
            if (e.code == 404 || e.code == 403) return emptyList()
            throw e
        }

        return items
            .map { resource ->
                val spec = resource.additionalProperties["spec"] as? Map<*, *> ?: emptyMap<Any, Any>()
                val exporter = spec["exporter"] as? Map<*, *>
                // For example, a spec with keys "exporter", "java" and "python" gives
                // injectedLanguages [java, python], plus the exporter's endpoint if that is a
                // string.
                KubeInstrumentation(
                    namespace = resource.metadata.namespace,
                    name = resource.metadata.name,
                    exporterEndpoint = exporter?.get("endpoint") as? String,
                    injectedLanguages = LANGUAGES.filter { it in spec },
                )
            }
            .sortedWith(compareBy({ it.namespace }, { it.name }))
    }

    // The annotation the operator acts on. `false` is an annotation that says no.
    private fun PodTemplateSpec?.annotated(): Boolean =
        this?.metadata?.annotations?.any { (key, value) ->
            key.startsWith(INJECT) && value.trim().lowercase() != "false"
        } ?: false

    /**
     * Init containers are included, so an OTEL_ variable set only on an init container still
     * counts in `otelEnv()`.
     */
    private fun PodTemplateSpec?.containers(): List<Container> =
        this?.spec?.let { (it.containers ?: emptyList()) + (it.initContainers ?: emptyList()) }
            ?: emptyList()

    // Whether any container, init containers included, sets an OTEL_ variable.
    private fun PodTemplateSpec?.otelEnv(): Boolean =
        this.containers().any { container -> container.env?.any { it.name?.startsWith("OTEL_") == true } == true }

    // The operator injects the instrumentation as an init container.
    private fun Pod.injected(): Boolean =
        spec?.initContainers?.any { it.name?.startsWith(INIT) == true } == true

    // A pod does not carry its owner, so a pod belongs to a workload by the
    // workload's selector labels.
    private fun Workload.selects(pod: Pod): Boolean =
        selector.isNotEmpty() && selector.all { (key, value) -> pod.metadata?.labels?.get(key) == value }

    // Guesses the runtime: JVM option variables decide first, then the image names.
    private fun PodTemplateSpec?.language(): String? {
        // Only regular containers are examined here, unlike `otelEnv`.
        val containers = this?.spec?.containers.orEmpty()
        if (containers.any { container ->
                container.env?.any { it.name == "JAVA_TOOL_OPTIONS" || it.name == "JAVA_OPTS" } == true
            }
        ) {
            return "java"
        }

        // Registry and path are stripped, but the tag stays. For example,
        // "registry/library/eclipse-temurin:17" becomes "eclipse-temurin:17", which contains
        // "temurin" and so gives java.
        val images = containers.mapNotNull { it.image?.lowercase()?.substringAfterLast('/') }
        return when {
            // The checks run in order and the first match wins. An image set matching both
            // "python" and "node" reports python.
            images.any { image -> listOf("java", "jdk", "jre", "temurin", "corretto").any { it in image } } -> "java"
            images.any { "dotnet" in it || "aspnet" in it } -> "dotnet"
            images.any { "python" in it } -> "python"
            images.any { "node" in it } -> "nodejs"
            images.any { "golang" in it } -> "go"
            else -> null
        }
    }
}
