package com.altatix.cloud.kube

import com.altatix.client.observability.KubeTraceBackend
import io.fabric8.kubernetes.api.model.Service
import io.fabric8.kubernetes.api.model.ServicePort

/**
 * The pure name-and-port matching behind the tracing read: given the
 * Services a cluster reports, which ones look like a trace backend, and
 * which port does it serve on?
 */
object KubeTraceBackends {

    /** Jaeger's default query port. */
    private const val JAEGER_QUERY = 16686

    /** Grafana Tempo's default HTTP port. */
    private const val TEMPO_HTTP = 3200

    /**
     * The backends inside [services], one entry per backend, each carrying
     * the targetable port, sorted by kind, namespace and service. Only TCP
     * ports count. A Service counts when it exposes the product's default
     * port, or when it carries the conventional name and a conventionally
     * named port. Jaeger is checked before Tempo.
     */
    fun of(services: List<Service>): List<KubeTraceBackend> =
        services.mapNotNull { svc ->
            val namespace = svc.metadata?.namespace ?: return@mapNotNull null
            val name = svc.metadata?.name ?: return@mapNotNull null
            val ports = (svc.spec?.ports ?: emptyList()).filter {
                it.port != null && (it.protocol ?: "TCP") == "TCP"
            }
            val lower = name.lowercase()
            jaeger(lower, ports)?.let { KubeTraceBackend("jaeger", namespace, name, it) }
                ?: tempo(lower, ports)?.let { KubeTraceBackend("tempo", namespace, name, it) }
        }.distinct().sortedWith(compareBy({ it.kind }, { it.namespace }, { it.service }))

    /**
     * Jaeger's Query API endpoint: the product's default query port on any
     * Service, or, on a Jaeger-named Service, the port named `query` (never a
     * gRPC one).
     */
    private fun jaeger(name: String, ports: List<ServicePort>): Int? {
        ports.firstOrNull { it.port == JAEGER_QUERY }?.port?.let { return it }
        if (!name.contains("jaeger")) return null
        return ports.firstOrNull {
            val n = (it.name ?: "").lowercase()
            n.contains("query") && !n.contains("grpc")
        }?.port
    }

    /**
     * Tempo's HTTP endpoint: the product's default http port on any Service,
     * or, on a conventionally named Service (the `tempo` monolith, or a
     * `*tempo-query-frontend` / `tempo*query-frontend` service), a port named
     * `http*` that is not gRPC.
     */
    private fun tempo(name: String, ports: List<ServicePort>): Int? {
        ports.firstOrNull { it.port == TEMPO_HTTP }?.port?.let { return it }
        val tempoNamed = name == "tempo" ||
            name.endsWith("tempo-query-frontend") ||
            (name.startsWith("tempo") && name.endsWith("query-frontend"))
        return ports.firstOrNull {
            val n = (it.name ?: "").lowercase()
            if (tempoNamed) (n.startsWith("http") && !n.contains("grpc")) else false
        }?.port
    }
}
