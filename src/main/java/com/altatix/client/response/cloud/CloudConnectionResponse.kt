package com.altatix.client.response.cloud

/** A kept connection: who it acts as ([principal]) in which [account], and its last access check. */
data class CloudConnectionResponse(
    val id: String,
    val name: String,
    val provider: String,
    val kind: String,
    val regions: List<String>,
    /** The folder it was made for. */
    val root: String?,
    val account: String?,
    val accountName: String?,
    val principal: String?,
    val access: List<CloudAccessResponse>,
)
