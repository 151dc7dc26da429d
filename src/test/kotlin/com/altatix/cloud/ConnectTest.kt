package com.altatix.cloud

import com.altatix.client.request.cloud.CloudConnectRequest
import com.altatix.client.request.cloud.CloudKeysRequest
import com.altatix.cloud.keys.CloudKeyStore
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ConnectTest {
    @Test
    fun `a connection is kept after one identity call`() = runBlocking {
        val home = Stand.home(".aws/config" to Stand.AWS_CONFIG, ".aws/credentials" to Stand.AWS_CREDENTIALS)
        val cloud = Stand.manager(home)
        val made = cloud.connect(CloudConnectRequest("aws", "test", "Test"))
        assertEquals("123456789012", made.account)
        assertEquals("arn:aws:iam::123456789012:user/reader", made.principal)
        assertEquals(listOf(made.id), cloud.connections().map { it.id })
        assertEquals(
            listOf("connect sts:GetCallerIdentity ok"),
            cloud.activity(10).map { "${it.askedBy} ${it.operation} ${it.outcome}" },
        )
    }

    @Test
    fun `the open folder's connections come first, and a removed one goes with its keys`() = runBlocking {
        val home = Stand.home(".aws/config" to Stand.AWS_CONFIG, ".aws/credentials" to Stand.AWS_CREDENTIALS)
        val folder = Files.createTempDirectory("folder")
        val here = Stand.manager(home, folder)
        val keyed = here.connect(
            CloudConnectRequest(
                "aws", "keys", "Keys",
                keys = CloudKeysRequest("AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY"),
            ),
        )
        val other = Stand.manager(home).connect(CloudConnectRequest("aws", "test", "Test"))
        val keys = CloudKeyStore(home.resolve(".altatix/cloud/cloud-keys.json"))
        assertNotNull(keys[keyed.id])

        // The newer connection was made elsewhere: the folder's still comes first here.
        assertEquals(listOf(keyed.id, other.id), here.connections().map { it.id })

        assertEquals(listOf(other.id), here.remove(keyed.id).map { it.id })
        assertNull(keys[keyed.id])
    }
}
