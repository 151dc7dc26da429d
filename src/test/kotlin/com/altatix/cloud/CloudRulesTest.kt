package com.altatix.cloud

import com.altatix.client.request.cloud.CloudConnectRequest
import com.altatix.client.request.cloud.CloudKeysRequest
import com.altatix.client.request.cloud.CloudReadRequest
import com.altatix.cloud.provider.Redaction
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The rules the cloud jobs rest on, on AWS in ap-northeast-1 (the stand-in answers its failures there). */
class CloudRulesTest {
    private val home = Stand.folder(".aws/config" to CONFIG, ".aws/credentials" to CREDENTIALS)
    private val cloud = Stand.manager(home)

    /** A connection whose identity call goes to us-east-1, reading ap-northeast-1. */
    private fun tokyo() = runBlocking {
        cloud.connect(CloudConnectRequest("aws", "tokyo", "Tokyo", regions = listOf("us-east-1", TOKYO))).id
    }

    @Test
    fun `a denied and a not-enabled probe are told apart and kept`() = runBlocking {
        val id = tokyo()
        cloud.check(id)
        val access = cloud.connections().single { it.id == id }.access.filter { it.region == TOKYO }.associate { it.label to it.state }
        assertEquals("denied", access["DynamoDB"])
        // SQS's InvalidClientTokenId is a 403, yet it says the account has not enabled the region.
        assertEquals("not-enabled", access["SQS"])
    }

    @Test
    fun `a failed inventory is not cached`() = runBlocking {
        val id = tokyo()
        repeat(2) { assertEquals("failed", cloud.inventory(id, "sns", TOKYO, fresh = false).single().state) }
        assertEquals(2, cloud.activity(100).count { it.askedBy == "inventory" })
    }

    @Test
    fun `a read that writes is refused`() = runBlocking {
        val id = tokyo()
        val refused = Stand.refused { cloud.read(CloudReadRequest(id, TOKYO, "ec2", "TerminateInstances", mapOf("InstanceIds" to listOf("i-0abc")))) }
        assertEquals(403, refused.status)
        assertTrue(refused.message.contains("not a read"), refused.message)
    }

    @Test
    fun `temporary keys are refused, as no session token is kept with them`() = runBlocking {
        val keys = CloudKeysRequest("ASIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY")
        assertEquals(400, Stand.refused { cloud.connect(CloudConnectRequest("aws", "keys", "Keys", keys = keys)) }.status)
    }

    @Test
    fun `an expired sign-in is answered 401 with a sign-in hint`() = runBlocking {
        val expired = Stand.refused { cloud.connect(CloudConnectRequest("aws", "tokyo", "Tokyo")) }
        assertEquals(401, expired.status)
        assertTrue(expired.message.contains("expired") && expired.message.contains("sign-in command"), expired.message)
        assertEquals(emptyList<Any>(), cloud.connections())
    }

    @Test
    fun `a secret is hidden under its own name or its entry's, and a mask ends at a bracket`() {
        val hidden = mutableListOf<String>()
        val environment = listOf(mapOf("name" to "DB_PASSWORD", "value" to "hunter2"), mapOf("name" to "PORT", "value" to "8080"))
        assertEquals(
            mapOf("environment" to listOf(mapOf("name" to "DB_PASSWORD", "value" to Redaction.HIDDEN), environment[1])),
            Redaction.clean(mapOf("environment" to environment), hidden),
        )
        assertEquals(listOf("environment[0].value"), hidden)
        assertEquals("AccessDenied (token=${Redaction.HIDDEN})", Redaction.mask("AccessDenied (token=abc)"))
        assertEquals("DB_PASSWORD=${Redaction.HIDDEN}", Redaction.mask("DB_PASSWORD=hunter2"))
    }

    private companion object {
        const val TOKYO = "ap-northeast-1"
        const val CONFIG = "[profile tokyo]\nregion = ap-northeast-1\n"
        const val CREDENTIALS = "[tokyo]\naws_access_key_id = ASIAIOSFODNN7EXAMPLE\n" +
            "aws_secret_access_key = wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY\naws_session_token = IQoJb3JpZ2luX2VjEXAMPLE\n"
    }
}
