package com.altatix.cloud.store

import com.altatix.client.response.cloud.CloudAccessResponse

/** One cloud connection, as persisted. */
data class StoredConnection(
    val id: String,
    val name: String,
    val provider: String,
    val ref: String,
    val kind: String,
    val keysHint: String? = null,
    val regions: List<String>,
    val scope: String? = null,
    val root: String? = null,
    val account: String? = null,
    val accountName: String? = null,
    val principal: String? = null,
    val access: List<CloudAccessResponse> = emptyList(),
    val connectedAt: Long,
    val checkedAt: Long? = null,
)
