package com.altatix.cloud

import com.altatix.client.response.cloud.CloudInventoryResponse
import com.altatix.cloud.provider.CloudProvider
import com.altatix.cloud.provider.Probe
import com.altatix.cloud.provider.ProviderSession
import com.altatix.cloud.store.StoredConnection
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Fetches the inventories of one account for every probe and region, concurrently and bounded.
 * Inventories the loader keeps join the inventories cache; a [DefaultCloudManager.NotKept] result
 * is returned without being cached.
 */
internal class InventoryLoad(
    private val probes: List<Probe>,
    private val region: String?,
    private val connection: StoredConnection,
    private val provider: CloudProvider,
    private val id: String,
    private val fresh: Boolean,
    private val manager: DefaultCloudManager,
) : suspend (ProviderSession) -> List<CloudInventoryResponse> {

    /**
     * Every probe-region pair loads concurrently and shares this session; results come in probe,
     * then region, order.
     */
    override suspend fun invoke(session: ProviderSession): List<CloudInventoryResponse> {
        // At most six inventory loads run at once.
        val gate = Semaphore(6)
        // Any exception other than NotKept cancels the sibling loads and is thrown.
        return coroutineScope {
            val pairs = probes.flatMap { probe ->
                // Regional probes run per region (the requested one, else the connection's, else the
                // provider's fallback); other probes run once without a region.
                val regions = if (probe.regional) {
                    if (region != null) listOf(region)
                    else connection.regions.ifEmpty { listOfNotNull(provider.fallbackRegion) }
                } else listOf(null)
                regions.map { probe to it }
            }
            pairs.map { (probe, at) ->
                async {
                    gate.withPermit {
                        // The key holds the last check time (0 before any check) and a null region
                        // for non-regional probes.
                        val key = InventoryKey(id, connection.checkedAt ?: 0L, probe.service, at)
                        // Dropping the entry first makes the get below run the probe again.
                        if (fresh) manager.inventories.invalidate(key)
                        try {
                            manager.inventories.get(
                                key,
                                ProbeInventory(manager, id, provider, at, probe, session),
                            )
                        } catch (kept: DefaultCloudManager.NotKept) {
                            kept.inventory // returned, not cached
                        }
                    }
                }
            }.awaitAll()
        }
    }
}
