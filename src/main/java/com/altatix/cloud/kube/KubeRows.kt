package com.altatix.cloud.kube

import com.altatix.client.response.kube.KubeObjectResponse
import java.time.OffsetDateTime

/**
 * One object, as the plain map [KubeDescribe.plain] makes of it, read as a row
 * of a list; and the small readers of such maps.
 */
internal object KubeRows {

    /**
     * The object's row: its name, namespace, when it was made (for an Event,
     * when it last happened) and the labels its selector matches.
     */
    fun row(kind: KubeKind, o: Map<String, Any?>): KubeObjectResponse {
        val meta = map(o["metadata"])
        val at =
            if (kind.kind == "Event") time(o["lastTimestamp"]) ?: time(o["eventTime"]) else null
        return KubeObjectResponse(
            name = str(meta["name"]).orEmpty(),
            namespace = str(meta["namespace"]),
            createdAt = at ?: time(meta["creationTimestamp"]),
            selector = selector(map(o["spec"])["selector"]),
        )
    }

    /** A workload's `matchLabels`, or a Service's plain selector. */
    private fun selector(value: Any?): Map<String, String> {
        val selector = map(value)
        return if ("matchLabels" in selector || "matchExpressions" in selector) labels(selector["matchLabels"]) else labels(selector)
    }

    /** An RFC 3339 time (`2024-05-01T10:00:00.123456Z`) in epoch milliseconds; null when it is none. */
    fun time(value: Any?): Long? =
        str(value)?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }

    /** The value as a map with text keys; empty when it is not a map. */
    fun map(value: Any?): Map<String, Any?> =
        (value as? Map<*, *>)?.entries?.associate { (k, v) -> k.toString() to v } ?: emptyMap()

    /** The value as a list; empty when it is not a list. */
    fun list(value: Any?): List<Any?> = value as? List<*> ?: emptyList()

    /** A text, number or flag as text; null for anything else. */
    fun str(value: Any?): String? =
        when (value) {
            is String -> value
            is Number, is Boolean -> value.toString()
            else -> null
        }

    /** A map of labels (or of quantities) as text to text. */
    fun labels(value: Any?): Map<String, String> =
        map(value).entries.mapNotNull { (k, v) -> str(v)?.let { k to it } }.toMap()
}
