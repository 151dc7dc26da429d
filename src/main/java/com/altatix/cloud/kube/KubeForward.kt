package com.altatix.cloud.kube

/**
 * A port-forward.
 *
 * [localPort] is the port to dial on this machine. [alive] reports whether the forward still
 * runs; [close] tears it down.
 */
interface KubeForward : AutoCloseable {
    val localPort: Int
    val alive: Boolean
}
