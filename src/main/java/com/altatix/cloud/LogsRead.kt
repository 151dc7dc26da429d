package com.altatix.cloud

import com.altatix.client.request.cloud.CloudLogsRequest
import com.altatix.cloud.logs.LogsQuery
import com.altatix.cloud.logs.LogsResult
import com.altatix.cloud.metrics.Window
import com.altatix.cloud.provider.ProviderSession
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Runs one logs query on the IO dispatcher, interruptibly. Every provider call is recorded in
 * [calls] and passed on to the caller's callback.
 */
internal class LogsRead(
    private val request: CloudLogsRequest,
    private val window: Window,
    private val calls: ConcurrentLinkedQueue<String>,
) : suspend (ProviderSession, (String) -> Unit) -> LogsResult {

    /**
     * Each call name goes to calls for the answer's list and to called for the activity record.
     */
    override suspend fun invoke(session: ProviderSession, called: (String) -> Unit): LogsResult =
        runInterruptible(Dispatchers.IO) {
            session.logs(
                LogsQuery(request.groups, request.text, request.filter, window.from, window.to, request.limit, request.next),
            ) {
                calls.add(it)
                called(it)
            }
        }
}
