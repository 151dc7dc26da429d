package com.altatix.cloud.provider.azure

import com.altatix.cloud.provider.AccessResult
import com.altatix.cloud.provider.rest.RestAnswer

/**
 * Reads an ARM error envelope into an [AccessResult].
 *
 * ARM's error shape is `{"error": {"code": "...", "message": "..."}}`.
 */
internal object AzureFailures {

    fun access(answer: RestAnswer): AccessResult {
        if (answer.ok) return AccessResult.allowed
        val error = answer.json?.get("error")
        val code = error?.get("code")?.asString().orEmpty()
        val text = error?.get("message")?.asString().orEmpty()
        val detail = listOf(code, text).filter { it.isNotBlank() }.joinToString(": ")
            .ifBlank { "HTTP ${answer.status}" }

        return when {
            code in NOT_ENABLED -> AccessResult("not-enabled", detail)
            answer.status == 403 || code == "AuthorizationFailed" -> AccessResult("denied", detail)
            answer.status == 401 -> AccessResult("failed", "The sign-in was refused: $detail")
            else -> AccessResult("failed", detail)
        }
    }

    /**
     * Error codes for a resource provider that is not registered in the
     * subscription, reported as "not-enabled".
     */
    private val NOT_ENABLED = setOf(
        "MissingSubscriptionRegistration",
        "NoRegisteredProviderFound",
        "SubscriptionNotRegistered",
    )
}
