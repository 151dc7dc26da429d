package com.altatix.cloud.provider.rest

/**
 * Something that can hand out an access token on demand.
 */
interface TokenSource {
    fun token(): String
}
