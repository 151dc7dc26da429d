package com.altatix.cloud.board

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

/**
 * Polls [read] with a dynamic interval that adapts to the latest emission.
 *
 * First tick fires immediately; each next tick waits [every] evaluated against
 * the most-recent value (null until the first read has completed). Concurrent
 * ticks are skipped via `isActive` to avoid pile-up if a fetch outlasts the gap.
 */
object LiveReads {
    fun <T> of(every: (T?) -> Long, read: suspend () -> T): Flow<T> = channelFlow {
        val last = AtomicReference<T>(null)
        var running: Job? = null
        while (true) {
            if (running?.isActive != true) {
                running = launch {
                    val v = read()
                    last.set(v)
                    send(v)
                }
            }
            val interval = every(last.get())
            delay(interval)
        }
    }
}
