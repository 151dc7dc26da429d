package com.altatix.cloud.kube

import io.fabric8.kubernetes.client.dsl.LogWatch
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope

/**
 * The live tail: follows one container across its restarts (see
 * [DefaultKubeManager.runs]) and sends what it writes a block at a time, the
 * lines gathered over [DefaultKubeManager.BATCH] ms after the first. The flow ends when the
 * container is gone; a first read that is refused fails it. Closing the flow
 * closes the open stream.
 */
internal class LogFollow(
    private val tail: Int,
    private val manager: DefaultKubeManager,
    private val context: String,
    private val namespace: String,
    private val pod: String,
    private val container: String,
    private val profile: String?,
) : suspend (ProducerScope<List<KubeLogLine>>) -> Unit {

    override suspend fun invoke(scope: ProducerScope<List<KubeLogLine>>) {
        val lines = Channel<KubeLogLine>(DefaultKubeManager.FOLLOWED)
        val open = AtomicReference<LogWatch?>(null)
        val reading = scope.launch {
            try {
                manager.runs(context, namespace, pod, container, tail, profile, lines, open)
                lines.close()
            } catch (e: Throwable) {
                lines.close(e)
            }
        }
        try {
            while (true) {
                val first = lines.receiveCatching()
                if (first.isClosed) {
                    first.exceptionOrNull()?.let { throw it }
                    break
                }
                val batch = mutableListOf(first.getOrThrow())
                delay(DefaultKubeManager.BATCH)
                while (true) batch += lines.tryReceive().getOrNull() ?: break
                scope.send(batch)
            }
        } finally {
            reading.cancel()
            open.getAndSet(null)?.let { runCatching { it.close() } }
        }
    }
}
