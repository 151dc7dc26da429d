package com.altatix.cloud.keys

/**
 * The credentials for one connection, cached in [CloudKeyStore].
 *
 * Static keys, a key file and client credentials are all carried in the same object.
 */
data class StoredKeys(
    val accessKeyId: String? = null,
    val secretAccessKey: String? = null,
    val keyFile: String? = null,
    // Entra.
    val tenantId: String? = null,
    val clientId: String? = null,
    val clientSecret: String? = null,
) {
    /**
     * A short handle for telling two sets of keys apart, made only from the access-key id, the
     * client id or the key file's name, never from a secret.
     */
    val hint: String?
        get() = accessKeyId?.let { "…${it.takeLast(4)}" }
            ?: clientId?.let { "…${it.takeLast(4)}" }
            ?: keyFile?.substringAfterLast('/')

    override fun toString(): String = "StoredKeys(${hint ?: "empty"})"
}
