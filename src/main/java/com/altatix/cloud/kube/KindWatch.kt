/*
 * Turns a Kubernetes listing into a stream for a coroutine producer: invoke resolves the kind,
 * connects and lists once on the IO dispatcher, then sends that listing. It then starts an
 * informer whose event handler signals a conflated channel. A launched coroutine drains that
 * channel, rereads the informer's cache and sends sorted rows when they differ from `last`, which
 * the first send seeds. Closing the producer cancels that coroutine and closes the informer.
 */
package com.altatix.cloud.kube

import com.altatix.client.response.kube.KubeListResponse
import com.altatix.cloud.CloudException
import io.fabric8.kubernetes.api.model.GenericKubernetesResource
import io.fabric8.kubernetes.client.KubernetesClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/**
 * Lists `kind` in scope, then streams a new list after each change, debounced
 * by 300 ms so a burst of changes collapses into one push; an unchanged listing
 * is not pushed. A failure to connect or to list is sent as a
 * [KubeListResponse] carrying the refusal, and the flow then waits to be closed.
 */
internal class KindWatch(
    private val kind: String,
    private val manager: DefaultKubeManager,
    private val context: String,
    private val profile: String?,
    private val namespace: String?,
) : suspend (ProducerScope<KubeListResponse>) -> Unit {

    override suspend fun invoke(scope: ProducerScope<KubeListResponse>) {
        // An unknown kind is thrown rather than sent, so it never reaches the stream; the message
        // lists every known id.
        val k = KubeKinds.of(kind) ?: throw CloudException(
            400,
            "There is no kind $kind here: ${KubeKinds.ALL.joinToString { it.id }}.",
        )
        val client: KubernetesClient
        val initial: List<GenericKubernetesResource>
        // Connecting and the first list share one catch, so a failure in either becomes the same
        // refusal response.
        try {
            client = manager.client(context, profile)
            initial = runInterruptible(Dispatchers.IO) {
                manager.scoped(client, k, namespace).list().items
            }
        } catch (cause: Exception) {
            val refused = runInterruptible(Dispatchers.IO) {
                manager.refusal(cause, context, profile)
            }
            scope.send(
                KubeListResponse(
                    context = context, kind = k.id, namespace = namespace, error = refused.message,
                    status = refused.status, identity = refused.identity, timestamp = manager.now(),
                ),
            )
            // Holds the producer open after the refusal so that the consumer, not this method,
            // ends the stream.
            scope.awaitClose { }
            return
        }
        fun rows(items: List<GenericKubernetesResource>) =
            items.map { KubeRows.row(k, KubeDescribe.plain(it)) }.sortedWith(manager.order(k))
        var last = rows(initial)
        scope.send(KubeListResponse(context = context, kind = k.id, namespace = namespace, items = last, timestamp = manager.now()))

        // Conflated, so any number of events before the pusher wakes leave a single pending
        // signal.
        val changed = Channel<Unit>(Channel.CONFLATED)
        val informer = manager.scoped(client, k, namespace).runnableInformer(0).also {
            it.addEventHandler(WatchChanges(changed))
        }
        informer.start()
        val pushing = scope.launch {
            for (tick in changed) {
                delay(DefaultKubeManager.SETTLE)
                // Drops a signal that arrived during the settle delay, so a burst costs one reread
                // instead of two.
                changed.tryReceive()
                // Before the first sync the store may be partial; skipping here is harmless
                // because the next event triggers another reread.
                if (informer.hasSynced()) {
                    val now = rows(informer.store.list())
                    if (now != last) {
                        last = now
                        scope.send(KubeListResponse(context = context, kind = k.id, namespace = namespace, items = now, timestamp = manager.now()))
                    }
                }
            }
        }
        // Cancels the pusher before closing the informer, so no reread runs against a closed
        // store.
        scope.awaitClose {
            pushing.cancel()
            informer.close()
        }
    }
}
