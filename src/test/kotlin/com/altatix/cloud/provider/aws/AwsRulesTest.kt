package com.altatix.cloud.provider.aws

import com.altatix.cloud.CloudEnvironment
import com.altatix.cloud.keys.StoredKeys
import com.altatix.cloud.provider.AccessResult
import com.altatix.cloud.provider.CallFailure
import com.altatix.cloud.provider.ReadCall
import com.altatix.cloud.store.StoredConnection
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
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
        assertEquals("not-enabled", AwsFailures.access(refused(400, "UnrecognizedClientException")).state)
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
        assertEquals(502, AwsFailures.identity(SdkClientException.create("Connection refused"), "x").status)
        assertEquals(401, AwsFailures.identity(refused(403, "InvalidClientTokenId"), "x").status)
        assertEquals(502, AwsFailures.identity(refused(500, "InternalFailure"), "x").status)
    }

    @Test
    fun `only reads that hand out no secret are called`() {
        assertNull(AwsOperations.refusal("ec2", "DescribeInstances"))
        assertNull(AwsOperations.refusal("s3", "ListBuckets"))
        assertNull(AwsOperations.refusal("sts", "GetCallerIdentity"))
        for ((service, operation) in listOf(
            "ec2" to "TerminateInstances", "s3" to "DeleteBucket", "ec2" to "RunInstances", "lambda" to "InvokeFunction",
            "secretsmanager" to "GetSecretValue", "ssm" to "GetParameter", "s3" to "GetObject", "ec2" to "GetPasswordData",
            "sts" to "GetSessionToken", "sts" to "AssumeRole", "ec2" to "describeInstances", "ec2" to "Describe Instances",
            "billing" to "GetBill",
        )) {
            assertTrue(AwsOperations.refusal(service, operation) != null, "$service:$operation was allowed")
        }

        // The refusal stands in front of any call: the session answers 403 without reaching AWS.
        val connection = StoredConnection(id = "c", name = "n", provider = "aws", ref = "keys", kind = "keys", regions = listOf("ap-south-1"), connectedAt = 0)
        val session = AwsProvider(CloudEnvironment(home = Files.createTempDirectory("home"), env = emptyMap()))
            .session(connection, StoredKeys("AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY"))
        val failure = assertThrows<CallFailure> { session.read(ReadCall("ap-south-1", "ec2", "TerminateInstances")) }
        assertEquals(403, failure.status)
        assertTrue(failure.message.contains("not a read"), failure.message)
    }
}
