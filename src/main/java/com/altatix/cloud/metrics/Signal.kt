package com.altatix.cloud.metrics

/**
 * What can be charted, for one kind of thing to be shown, each only where it exists. Which
 * signals apply to a resource is read off what the resource is, never off who runs it: a
 * database is one kind whether it is on a managed service or on a box the user operates.
 * Where a signal comes from is the [source].
 */
data class Signal(
    val id: String,
    val label: String,
    /** LINE for a rate, bytes in time; AREA for a running total or an amount of something. */
    val kind: String,
    val unit: String,
    val icon: String?,
    /** The aggregate that is the honest read for this signal, over its period. */
    val stat: String,
    val source: MetricSource,
    /** The provider the signal is read from. */
    val provider: String = "aws",
    /**
     * Multiplier onto the datapoint, for a signal shown in another unit than the one it is
     * reported in. The signal keeps the name of what it is showing.
     */
    val scale: Double = 1.0,
    /**
     * The read is missing, and why in one sentence. Absent, a flat line is a reading; present,
     * a panel that cannot measure must not draw a zero.
     */
    val whyMissing: String? = null,
)
