package com.altatix.cloud.kube

/** The Kubernetes manager's clock: the time now, in epoch milliseconds. */
internal object KubeClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
