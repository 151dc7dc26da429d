/*
 * Runs one access probe in one region while holding a permit of the shared semaphore, logs it
 * through the manager's record, and returns its verdict as a CloudAccessResponse.
 */
package com.altatix.cloud

import com.altatix.client.response.cloud.CloudAccessResponse
import com.altatix.cloud.provider.AccessResult
import com.altatix.cloud.provider.CallFailure
import com.altatix.cloud.provider.Probe
import com.altatix.cloud.provider.ProviderSession
import com.altatix.cloud.store.StoredConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Checks one probe in one region under [gate] and records the call. A [CallFailure] the session
 * throws instead of answering is a `failed` verdict with its message.
 */
internal class ProbeCheck(
    private val gate: Semaphore,
    private val manager: DefaultCloudManager,
    private val connection: StoredConnection,
    private val probe: Probe,
    private val region: String?,
    private val session: ProviderSession,
) : suspend (CoroutineScope) -> CloudAccessResponse {
    /**
     * The permit is held through the call and its logging, so the semaphore bounds how many probes
     * run at once.
     */
    override suspend fun invoke(scope: CoroutineScope): CloudAccessResponse = gate.withPermit {
        val started = manager.now()
        val result = try {
            // Only a CallFailure becomes a failed verdict; any other exception escapes without a
            // log entry.
            runInterruptible(Dispatchers.IO) { session.check(probe, region) }
        } catch (e: CallFailure) {
            AccessResult(AccessResult.FAILED, e.message)
        }
        // An allowed probe is logged as ok; every other state is logged under its own name.
        val outcome = if (result.state == AccessResult.ALLOWED) "ok" else result.state
        manager.record(connection.id, connection.provider, probe.operation, region, started, outcome, result.detail, "check")
        CloudAccessResponse(probe.label, region, result.state, result.detail)
    }
}
