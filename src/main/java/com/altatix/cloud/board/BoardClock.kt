package com.altatix.cloud.board

/** The board's clock: the time now, in epoch milliseconds. */
internal object BoardClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
