/*
 * Turns a refused Google REST answer into an AccessResult by gathering reason codes and the
 * message from the JSON error body, then sorting the refusal into not-enabled, denied or failed.
 */
package com.altatix.cloud.provider.gcp

import com.altatix.cloud.provider.AccessResult
import com.altatix.cloud.provider.rest.RestAnswer

/** Reads Google's refusals and tells a switched-off API, a denial and a failed sign-in apart. */
internal object GcpFailures {

    /** Google's "this API is switched off in the project" signals. */
    private val DISABLED = setOf("SERVICE_DISABLED", "accessNotConfigured", "API_DISABLED")

    fun access(answer: RestAnswer): AccessResult {
        if (answer.ok) return AccessResult.allowed
        val error = answer.json?.get("error")
        // A missing or blank message falls back to the status, for example "HTTP 403".
        val message = error?.get("message")?.asString()?.takeIf { it.isNotBlank() } ?: "HTTP ${answer.status}"

        // Reasons come from error.status plus each reason under details and errors.
        val reasons = buildList {
            error?.get("status")?.asString()?.let(::add)
            error?.get("details")?.forEach { d -> d.get("reason")?.asString()?.let(::add) }
            error?.get("errors")?.forEach { d -> d.get("reason")?.asString()?.let(::add) }
        }

        val disabled = reasons.any(DISABLED::contains) ||
            message.contains("has not been used in project") ||
            message.contains("it is disabled")

        // Disabled is checked first, so a 403 carrying SERVICE_DISABLED reports not-enabled, not
        // denied.
        return when {
            disabled -> AccessResult("not-enabled", message)
            answer.status == 403 -> AccessResult("denied", message)
            answer.status == 401 -> AccessResult("failed", "The sign-in was refused: $message")
            else -> AccessResult("failed", message)
        }
    }
}
