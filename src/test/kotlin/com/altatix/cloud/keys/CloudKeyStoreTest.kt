package com.altatix.cloud.keys

import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CloudKeyStoreTest {
    @Test
    fun `keys are kept in the file until the last is removed`() {
        val file = Files.createTempDirectory("keys").resolve("cloud/cloud-keys.json")
        val aws = StoredKeys(accessKeyId = "AKIAIOSFODNN7EXAMPLE", secretAccessKey = "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY")
        val azure = StoredKeys(tenantId = "t1", clientId = "client-0001", clientSecret = "s3cret")

        CloudKeyStore(file).put("c1", aws)
        CloudKeyStore(file).put("c2", azure)
        assertTrue(Files.isRegularFile(file))
        if ("posix" in file.fileSystem.supportedFileAttributeViews()) {
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)))
        }
        assertEquals(aws, CloudKeyStore(file)["c1"])

        CloudKeyStore(file).remove("c1")
        assertNull(CloudKeyStore(file)["c1"])
        assertEquals(azure, CloudKeyStore(file)["c2"])

        CloudKeyStore(file).remove("c2")
        assertFalse(Files.exists(file))
        assertFalse(Files.exists(file.resolveSibling("cloud-keys.json.tmp")))
    }
}
