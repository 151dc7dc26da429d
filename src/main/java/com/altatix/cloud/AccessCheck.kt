package com.altatix.cloud

import com.altatix.client.response.cloud.CloudAccessResponse
import com.altatix.cloud.provider.CloudProvider
import com.altatix.cloud.provider.ProviderSession
import com.altatix.cloud.store.StoredConnection
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * Checks every probe of [provider] for one connection and collects the verdicts.
 *
 * A regional probe runs once per region of the connection, or once against the provider's
 * fallback region when the connection lists none; any other probe runs once without a region.
 * All checks run in parallel, at most six at a time, and the verdicts come back in probe order.
 */
internal class AccessCheck(
    private val provider: CloudProvider,
    private val connection: StoredConnection,
    private val manager: DefaultCloudManager,
) : suspend (ProviderSession) -> List<CloudAccessResponse> {
    override suspend fun invoke(session: ProviderSession): List<CloudAccessResponse> {
        // A new gate for each call, shared by every check of this connection.
        val gate = Semaphore(6)
        // If one check throws, the scope cancels the others and the call fails.
        return coroutineScope {
            // awaitAll keeps list order: probe, then region. Example: one global probe and one
            // regional probe over two regions give three checks.
            provider.probes
                .flatMap { probe ->
                    if (!probe.regional) listOf(probe to null)
                    else connection.regions.ifEmpty { listOfNotNull(provider.fallbackRegion) }
                        .map { probe to it }
                }
                .map { (probe, region) ->
                    async(block = ProbeCheck(gate, manager, connection, probe, region, session))
                }
                .awaitAll()
        }
    }
}
