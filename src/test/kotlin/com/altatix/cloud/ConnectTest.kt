package com.altatix.cloud

import com.altatix.client.request.cloud.CloudConnectRequest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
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
    }
}
