package com.altatix.cloud.kube

import io.fabric8.kubernetes.api.model.ContainerStatus
import io.fabric8.kubernetes.api.model.Pod

/**
 * What became of a followed container once its log stream ended, read from the
 * pod: gone for good, still running (the stream dropped), restarted, or
 * waiting to come back.
 */
internal sealed class LogRun {
    /** The pod or the container is gone, or the container has finished and will not run again. */
    data object Gone : LogRun()

    /** The container still runs the same run: only the stream dropped. */
    data object Dropped : LogRun()

    /** The container runs again, after its [restarts]th restart. */
    data class Restarted(val restarts: Int) : LogRun()

    /** The container is not running and will be started again; it has restarted [restarts] times. */
    data class Waiting(val restarts: Int) : LogRun()

    companion object {
        /** How often the container has restarted; 0 when it has no status yet. */
        fun restarts(pod: Pod?, container: String): Int = status(pod, container)?.restartCount ?: 0

        /** What became of the container that had restarted [restarts] times when its stream began. */
        fun after(restarts: Int, pod: Pod?, container: String): LogRun {
            if (pod == null || pod.metadata?.deletionTimestamp != null) return Gone
            val spec = pod.spec
            val init = spec?.initContainers.orEmpty().any { it.name == container }
            if (!init && spec?.containers.orEmpty().none { it.name == container }) return Gone
            val status = status(pod, container)
            val count = status?.restartCount ?: 0
            val state = status?.state
            if (state?.running != null) return if (count > restarts) Restarted(count) else Dropped
            val ended = state?.terminated
            val policy = spec?.restartPolicy ?: "Always"
            val over =
                pod.status?.phase in setOf("Succeeded", "Failed") ||
                    (ended != null && (policy == "Never" || ((policy == "OnFailure" || init) && ended.exitCode == 0)))
            return if (over) Gone else Waiting(count)
        }

        /** Whether a container waiting after [waited] restarts has moved on: runs again, restarted, or is gone. */
        fun moved(waited: Int, pod: Pod?, container: String): Boolean =
            after(waited, pod, container).let { it !is Waiting || it.restarts > waited }

        private fun status(pod: Pod?, container: String): ContainerStatus? =
            pod?.status?.let { it.containerStatuses.orEmpty() + it.initContainerStatuses.orEmpty() }
                ?.firstOrNull { it.name == container }
    }
}
