package com.altatix.cloud.provider.aws

import com.altatix.client.Json
import tools.jackson.databind.JsonNode
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/**
 * Reads the `expiresAt` of cached SSO sessions in the given cache directory.
 *
 * Each session is cached as a JSON file named by the SHA-1 of its *cache key*, which is either
 * the session name or the start URL.
 */
internal class SsoSessions(private val cache: Path) {

    /** Returns the first `expiresAt` found for the given cache keys, in epoch millis, or null. */
    fun expiresAt(sessionName: String?, startUrl: String?): Long? =
        listOfNotNull(sessionName, startUrl)
            .firstNotNullOfOrNull { key -> read(cache.resolve("${sha1(key)}.json")) }

    private fun read(file: Path): Long? = runCatching {
        if (!Files.isRegularFile(file)) return@runCatching null
        val node = Json.mapper.readTree(Files.readString(file)).get("expiresAt")
        node?.asString()?.let(::instant)
    }.getOrNull()

    companion object {
        /**
         * Parses an ISO-8601 instant (e.g. `2026-07-10T13:00:00UTC`).
         *
         * A trailing literal `UTC` is rewritten to `Z`; text that is not a plain instant is retried
         * as an offset date-time.
         *
         * Returned as epoch milliseconds. Null when the text is not a parseable instant.
         */
        fun instant(text: String): Long? = runCatching {
            val normalized = text.trim().replace(Regex("UTC$"), "Z")
            val instant = runCatching { Instant.parse(normalized) }
                .getOrElse { OffsetDateTime.parse(normalized, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant() }
            instant.toEpochMilli()
        }.getOrNull()

        /** Lowercase hex SHA-1 of the UTF-8 bytes - the cache filename. */
        fun sha1(text: String): String =
            MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
