package com.altatix.cloud.provider.aws

import com.altatix.cloud.provider.AccessResult
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import software.amazon.awssdk.awscore.exception.AwsErrorDetails
import software.amazon.awssdk.awscore.exception.AwsServiceException
import software.amazon.awssdk.core.exception.SdkClientException

class AwsRulesTest {
    private fun refused(status: Int, code: String? = null, message: String = "no") =
        AwsServiceException.builder()
            .awsErrorDetails(AwsErrorDetails.builder().errorCode(code).errorMessage(message).build())
            .statusCode(status)
            .build()

    @Test
    fun `an SDK failure maps to denied, not-enabled or failed`() {
        assertEquals(AccessResult("denied", "AccessDenied: no"), AwsFailures.access(refused(403, "AccessDenied")))
        assertEquals("denied", AwsFailures.access(refused(400, "UnauthorizedOperation")).state)
        assertEquals("not-enabled", AwsFailures.access(refused(400, "OptInRequired")).state)
        val bare401 = AwsFailures.access(refused(401, null, "Unauthorized"))
        assertEquals("not-enabled", bare401.state)
        assertTrue(bare401.detail!!.contains("region may not be enabled"), bare401.detail)
        assertEquals(AccessResult("failed", "ThrottlingException: slow down"),
            AwsFailures.access(refused(400, "ThrottlingException", "slow down")))
        assertEquals(AccessResult("failed", "Unable to execute HTTP request"),
            AwsFailures.access(SdkClientException.create("Unable to execute HTTP request")))

        // The identity call: what the person is told to do, with the status the page shows.
        val expired = AwsFailures.identity(SdkClientException.create("The SSO session associated with this profile has expired"), "dev")
        assertEquals(401, expired.status)
        assertTrue(expired.message.contains("dev has expired"), expired.message)
        val login = AwsFailures.identity(
            SdkClientException.create("Your login_session has expired. Please re-authenticate."), "console",
        )
        assertTrue(login.message.contains("aws login --profile console"), login.message)
        assertEquals(401, AwsFailures.identity(SdkClientException.create("Unable to load credentials from any provider"), "x").status)
        val noToken = AwsFailures.identity(SdkClientException.create("Unable to load SSO token"), "sso")
        assertTrue(noToken.message.contains("sso has expired or is missing"), noToken.message)
        val noKeys = AwsFailures.identity(
            SdkClientException.create("Profile file contained no credentials for profile 'default'"), "default",
        )
        assertTrue(noKeys.message.startsWith("No credentials for default"), noKeys.message)
        assertEquals(502, AwsFailures.identity(SdkClientException.create("Connection refused"), "x").status)
        assertEquals(401, AwsFailures.identity(refused(403, "InvalidClientTokenId"), "x").status)
        assertEquals(502, AwsFailures.identity(refused(500, "InternalFailure"), "x").status)
    }

    @Test
    fun `only reads that hand out no secret are called`() {
        assertNull(AwsOperations.refusal("ec2", "DescribeInstances"))
        assertNull(AwsOperations.refusal("sts", "GetCallerIdentity"))
        // A write, a read that hands out a secret, STS's credentials, a name not PascalCase, a service not read.
        for ((service, operation) in listOf(
            "ec2" to "TerminateInstances", "ssm" to "GetParameter", "sts" to "AssumeRole", "ec2" to "describeInstances",
            "billing" to "GetBill",
        )) {
            assertTrue(AwsOperations.refusal(service, operation) != null, "$service:$operation was allowed")
        }
    }
}
