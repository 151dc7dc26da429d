package com.altatix.client.request.cloud

/** Keys for a connection: AWS static keys, a Google Cloud key file, or an Azure service principal. */
data class CloudKeysRequest(
    val accessKeyId: String? = null,
    val secretAccessKey: String? = null,
    val keyFile: String? = null,
    val tenantId: String? = null,
    val clientId: String? = null,
    val clientSecret: String? = null,
)
