package com.altatix.cloud.provider.aws

import com.altatix.cloud.provider.AccessResult
import com.altatix.cloud.provider.CallFailure
import software.amazon.awssdk.awscore.exception.AwsServiceException
import software.amazon.awssdk.core.exception.SdkClientException

/**
 * Mapping of AWS SDK failures onto the provider's vocabulary,
 * [AccessResult] and [CallFailure].
 */
object AwsFailures {

    private val DENIED = setOf(
        "AccessDenied",
        "AccessDeniedException",
        "UnauthorizedOperation",
        "AuthorizationError",
        "AuthorizationErrorException",
    )
    private val NOT_ENABLED = setOf(
        "OptInRequired",
        "SubscriptionRequiredException",
        "UnrecognizedClientException",
        "InvalidClientTokenId",
        "AuthFailure",
    )
    private val EXPIRED = listOf("expired", "SSO session", "Token has expired", "refresh failed", "Unable to load SSO token")
    private val NO_CREDENTIALS = listOf("Unable to load credentials", "contained no credentials")
    private val EXPIRED_TOKEN = setOf("ExpiredToken", "ExpiredTokenException")

    /** Whether [e] says the sign-in has expired: an expired token, or a session to renew. */
    fun expired(e: Throwable): Boolean =
        (e is AwsServiceException && code(e) in EXPIRED_TOKEN) ||
            (e is SdkClientException && EXPIRED.any { (e.message ?: "").contains(it, ignoreCase = true) })

    /** The outcome of one read probe. */
    fun access(e: Throwable): AccessResult = when {
        // Checked in order: denial first, then error codes meaning "not enabled", then a bare 401.
        e is AwsServiceException && (e.statusCode() == 403 && code(e) !in NOT_ENABLED || code(e) in DENIED) ->
            AccessResult("denied", message(e))
        e is AwsServiceException && code(e) in NOT_ENABLED ->
            AccessResult("not-enabled", message(e))
        e is AwsServiceException && e.statusCode() == 401 ->
            AccessResult("not-enabled", "${message(e)} (the region may not be enabled for this account)")
        e is SdkClientException ->
            AccessResult("failed", e.message ?: "Could not reach AWS")
        e is AwsServiceException ->
            AccessResult("failed", message(e))
        else -> AccessResult("failed", e.message ?: e::class.simpleName)
    }

    /** An identity call failure as the HTTP status and message the user sees. */
    fun identity(e: Throwable, profile: String): CallFailure = when {
        // A login session that asks to re-authenticate gets the aws login hint.
        e is SdkClientException && (e.message ?: "").contains("login_session") &&
            (e.message ?: "").contains("re-authenticate", ignoreCase = true) ->
            CallFailure(401, "The login session for $profile needs renewal. Run aws login --profile $profile.", e)
        expired(e) ->
            CallFailure(401, "The sign-in for $profile has expired or is missing. Renew the session using this profile's sign-in command.", e)
        e is SdkClientException && NO_CREDENTIALS.any { (e.message ?: "").contains(it, ignoreCase = true) } ->
            CallFailure(401, "No credentials for $profile: ${e.message}", e)
        e is SdkClientException -> CallFailure(502, "Could not reach AWS: ${e.message}", e)
        e is AwsServiceException && (e.statusCode() == 403 || e.statusCode() == 401) ->
            CallFailure(401, "AWS refused the credentials of $profile: ${message(e)}", e)
        e is AwsServiceException -> CallFailure(502, "AWS answered: ${message(e)}", e)
        else -> CallFailure(502, e.message ?: "The identity call failed", e)
    }

    private fun code(e: AwsServiceException): String? = e.awsErrorDetails()?.errorCode()

    private fun message(e: AwsServiceException): String =
        listOfNotNull(code(e), e.awsErrorDetails()?.errorMessage()).joinToString(": ")
            .ifBlank { e.message ?: "HTTP ${e.statusCode()}" }
}
