package com.altatix.cloud.provider.rest

import com.altatix.client.Json
import tools.jackson.databind.JsonNode

/** A raw HTTP answer. `body` is kept verbatim so error messages and unparseable responses stay available. */
data class RestAnswer(
    val status: Int,
    val body: String,
) {
    val ok: Boolean get() = status in 200..299

    /** The body parsed once as JSON tree, or null when the body is not JSON (HTML error page, etc). */
    val json: JsonNode? by lazy {
        runCatching { Json.mapper.readTree(body) }.getOrNull()
    }
}
