package com.altatix.cloud.kube

import io.fabric8.kubernetes.api.model.GenericKubernetesResource
import io.fabric8.kubernetes.client.informers.ResourceEventHandler
import kotlinx.coroutines.channels.Channel

/**
 * The watch's informer handler: every added, changed or deleted object marks
 * [changed], and the watch then sends a fresh list.
 */
internal class WatchChanges(
    private val changed: Channel<Unit>,
) : ResourceEventHandler<GenericKubernetesResource> {
    override fun onAdd(obj: GenericKubernetesResource) {
        changed.trySend(Unit)
    }

    override fun onUpdate(oldObj: GenericKubernetesResource, newObj: GenericKubernetesResource) {
        changed.trySend(Unit)
    }

    override fun onDelete(obj: GenericKubernetesResource, deletedFinalStateUnknown: Boolean) {
        changed.trySend(Unit)
    }
}
