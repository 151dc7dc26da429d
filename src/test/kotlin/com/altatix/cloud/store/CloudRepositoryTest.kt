package com.altatix.cloud.store

import com.altatix.client.response.cloud.CloudAccessResponse
import com.altatix.client.response.cloud.CloudActivityResponse
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CloudRepositoryTest {
    private fun database() = SqliteDatabase(Files.createTempDirectory("store").resolve("cloud.db"), CloudSchema.schema)

    @Test
    fun `the activity log keeps only the newest entries`() {
        val db = database()
        val store = CloudRepository(db, keep = 3)
        for (at in listOf(5L, 1L, 4L, 2L, 3L, 6L)) {
            store.record(CloudActivityResponse("a$at", "c1", "aws", "sts:GetCallerIdentity", "us-east-1", at, 12, "ok", null, "connect"))
        }
        assertEquals(listOf("a6", "a5", "a4"), store.activity(10).map { it.id })
        assertEquals(listOf("a6"), store.activity(1).map { it.id })
        // The older rows are gone from the file, not only from the answer.
        assertEquals(listOf("a6", "a5", "a4"), CloudRepository(db, keep = 100).activity(100).map { it.id })
    }

    @Test
    fun `a connection is added, read, checked and removed`() {
        val store = CloudRepository(database())
        val older = StoredConnection(
            id = "c1", name = "Prod", provider = "aws", ref = "prod", kind = "sso",
            regions = listOf("us-east-1", "eu-west-1"), root = "/work/app", account = "123456789012", connectedAt = 100,
        )
        val newer = StoredConnection(
            id = "c2", name = "Keys", provider = "aws", ref = "keys", kind = "keys", keysHint = "…MPLE",
            regions = emptyList(), connectedAt = 200,
        )
        store.add(older)
        store.add(newer)
        assertEquals(listOf(newer, older), store.connections())

        val access = listOf(
            CloudAccessResponse("EC2", "us-east-1", "allowed", null),
            CloudAccessResponse("S3", null, "denied", "AccessDenied: not allowed"),
        )
        store.checked("c1", access, 300)
        assertEquals(older.copy(access = access, checkedAt = 300), store.connection("c1"))

        store.remove("c1")
        assertNull(store.connection("c1"))
        assertEquals(listOf("c2"), store.connections().map { it.id })
    }
}
