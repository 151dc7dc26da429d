package com.altatix.cloud.provider

import com.altatix.client.request.cloud.CloudKeysRequest
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.response.cloud.CloudProfileResponse
import com.altatix.cloud.keys.StoredKeys
import com.altatix.cloud.metrics.Signal
import com.altatix.cloud.store.StoredConnection

// A cloud-provider implementation: builds sessions from stored connection keys, lists profiles,
// and exposes the probes and metric lookups of its services.
interface CloudProvider {
  // Stable identifier of the provider.
  val id: String

  val tool: String

  // Human label for the connection UI.
  val label: String

  // Noun for the provider's region input. Null when the provider has none.
  val scopeNoun: String?

  // Whether metric lookups are made per region.
  val regionalMetrics: Boolean

  // Service names used for the metrics and logs lookups.
  val metricsService: String
  val logsService: String

  // Kind of keys this provider's [keys] produces.
  val keysKind: String

  // Builds the stored keys for a keys request.
  fun keys(request: CloudKeysRequest): StoredKeys

  // Looks up the raw signal of [metric] for a metrics request.
  fun rawSignal(request: CloudMetricsRequest, metric: String): Signal

  // The connection slot's probe list and its fallback region.
  val probes: List<Probe>
  val fallbackRegion: String?

  // Profiles a connection can pick from.
  fun profiles(): List<CloudProfileResponse>

  // Argv for signing in with [profile], or null when there is none.
  fun signInCommand(profile: CloudProfileResponse): List<String>?

  // A live session for a connection. [keys] is null when no keys are stored yet.
  fun session(connection: StoredConnection, keys: StoredKeys?): ProviderSession
}
