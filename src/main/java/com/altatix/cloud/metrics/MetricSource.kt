/*
 * Sealed, so its implementations must sit in this package and module, which lets a `when` over it
 * be exhaustive.
 */
package com.altatix.cloud.metrics

sealed interface MetricSource
