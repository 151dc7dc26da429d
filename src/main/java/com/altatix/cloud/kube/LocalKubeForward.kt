/*
 * Each read of the port or of liveness is passed straight to the wrapped forward, so nothing is
 * cached here; closing closes it.
 */
package com.altatix.cloud.kube

import io.fabric8.kubernetes.client.LocalPortForward

/** A [KubeForward] over fabric8's [LocalPortForward]. */
internal class LocalKubeForward(
    private val forward: LocalPortForward,
) : KubeForward {
    override val localPort: Int get() = forward.localPort
    override val alive: Boolean get() = forward.isAlive

    override fun close() {
        forward.close()
    }
}
