package com.altatix.cloud

import com.altatix.client.response.cloud.CloudInventoryResponse
import com.altatix.cloud.provider.CallFailure
import com.altatix.cloud.provider.CloudProvider
import com.altatix.cloud.provider.Probe
import com.altatix.cloud.provider.ProviderSession
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Runs one probe's inventory and records the outcome. [runInterruptible] keeps a cancelled
 * scope from waiting on a blocking SDK read. A [CallFailure] is mapped to `denied` (403),
 * `not-enabled` (409) or `failed`; when no call name was reported, the probe's operation is
 * recorded instead. Only a `failed` result is thrown as [DefaultCloudManager.NotKept].
 */
internal class ProbeInventory(
    private val manager: DefaultCloudManager,
    private val id: String,
    private val provider: CloudProvider,
    private val at: String?,
    private val probe: Probe,
    private val session: ProviderSession,
) : suspend () -> CloudInventoryResponse {
  override suspend fun invoke(): CloudInventoryResponse {
    val calls = ConcurrentLinkedQueue<String>()
    val base = manager.now()
    try {
      // Cancellation interrupts the blocked SDK read.
      val items = runInterruptible(Dispatchers.IO) {
        session.inventory(probe, at) { calls.add(it) }
      }
      manager.record(
        id, provider.id, calls.distinct().joinToString(), at, base, "ok",
        "${items.size} found", "inventory",
      )
      return CloudInventoryResponse(id, provider.id, probe.service, probe.label, at, "allowed", null, items, manager.counted(calls), manager.now())
    } catch (e: CallFailure) {
      // A 403 becomes "denied" and a 409 "not-enabled"; any other status is "failed".
      val state = when (e.status) {
        403 -> "denied"
        409 -> "not-enabled"
        else -> "failed"
      }
      val op = calls.distinct().joinToString().ifEmpty { probe.operation }
      manager.record(id, provider.id, op, at, base, state, e.message, "inventory")
      // Returned denied and not-enabled answers are cached until expiry or the next check. A
      // thrown "failed" answer is not cached, so the next request retries it.
      val response = CloudInventoryResponse(id, provider.id, probe.service, probe.label, at, state, e.message, emptyList(), manager.counted(calls), manager.now())
      // Denied and not-enabled results are returned; only "failed" is thrown.
      if (state == "failed") throw DefaultCloudManager.NotKept(response)
      return response
    }
  }
}
