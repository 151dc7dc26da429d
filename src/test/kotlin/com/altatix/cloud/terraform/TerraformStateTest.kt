package com.altatix.cloud.terraform

import com.altatix.cloud.CloudException
import com.altatix.cloud.Stand
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TerraformStateTest {
    @Test
    fun `the state is found where the backend in force keeps it`() {
        val plain = Stand.folder("main.tf" to "provider \"aws\" {}\n")
        assertEquals(StateBackend.Local(plain.resolve("terraform.tfstate")), StateLocator.locate(plain).backend)

        val workspace = Stand.folder("main.tf" to "terraform {\n  backend \"local\" {\n    path = \"state/app.tfstate\"\n  }\n}\n", ".terraform/environment" to "dev\n")
        val local = StateLocator.locate(workspace)
        assertEquals("dev", local.workspace)
        assertEquals(StateBackend.Local(workspace.resolve("terraform.tfstate.d/dev/app.tfstate")), local.backend)

        // The block leaves the region and profile to a partial config, as `terraform init -backend-config` would.
        val s3 = Stand.folder(
            "main.tf" to "terraform {\n  backend \"s3\" {\n    bucket = \"acme-state\" # the bucket\n    key    = \"app/terraform.tfstate\"\n  }\n}\n",
            "backend.hcl" to "region  = \"ap-south-1\"\nprofile = prod\n",
            ".terraform/environment" to "staging",
        )
        val found = StateLocator.locate(s3)
        assertEquals(StateBackend.S3("acme-state", "env:/staging/app/terraform.tfstate", "ap-south-1", "prod"), found.backend)
        assertEquals("main.tf + backend.hcl", found.foundIn)

        // What `terraform init` wrote down wins over the files.
        Files.createDirectories(s3.resolve(".terraform"))
        Files.writeString(
            s3.resolve(".terraform/terraform.tfstate"),
            """{"version": 3, "backend": {"type": "s3", "config": {"bucket": "other-state", "key": "k.tfstate", "region": "ap-south-1", "profile": null, "workspace_key_prefix": "ws"}}}""",
        )
        assertEquals(StateBackend.S3("other-state", "ws/staging/k.tfstate", "ap-south-1", null), StateLocator.locate(s3).backend)

        val halfS3 = StateLocator.locate(Stand.folder("main.tf" to "terraform {\n  backend \"s3\" {\n    key = \"app.tfstate\"\n  }\n}\n")).backend
        assertTrue(halfS3 is StateBackend.Elsewhere && halfS3.type == "s3" && "bucket" in halfS3.why, halfS3.toString())
        val remote = StateLocator.locate(Stand.folder("main.tf" to "terraform {\n  backend \"remote\" {\n    organization = \"acme\"\n  }\n}\n")).backend
        assertTrue(remote is StateBackend.Elsewhere && remote.type == "remote", remote.toString())
    }

    @Test
    fun `a state is read with its secrets hidden`() {
        val state = """
            {
              "version": 4, "terraform_version": "1.9.5", "serial": 42, "lineage": "3f1c",
              "outputs": {
                "endpoint": {"value": "db.internal:5432", "type": "string"},
                "dsn": {"value": "postgres://app:s3cr3t@db.internal/app", "type": "string"},
                "admin_password": {"value": "hunter2", "type": "string", "sensitive": true},
                "settings": {"value": {"url": "https://x", "api_key": "k-123"}, "type": ["object", {}]}
              },
              "resources": [
                {
                  "mode": "managed", "type": "aws_db_instance", "name": "main", "module": "module.db",
                  "provider": "provider[\"registry.terraform.io/hashicorp/aws\"]",
                  "instances": [{
                    "index_key": "primary",
                    "sensitive_attributes": [[{"type": "get_attr", "value": "username"}]],
                    "attributes": {
                      "id": "db-1", "username": "admin", "password": "hunter2", "engine": "postgres",
                      "connection": "postgres://admin:hunter2@db.internal:5432/app",
                      "tags": {"team": "core", "deploy_token": "t-999"},
                      "kms_key_id": null
                    }
                  }]
                },
                {
                  "mode": "data", "type": "aws_caller_identity", "name": "me",
                  "provider": "provider[\"registry.terraform.io/hashicorp/aws\"]",
                  "instances": [{"index_key": 0, "attributes": {"id": "123456789012", "account_id": "123456789012"}}]
                }
              ]
            }
        """.trimIndent()

        val parsed = StateParser.parse(state)
        assertEquals(listOf(42L, "1.9.5", "3f1c"), listOf(parsed.serial, parsed.terraformVersion, parsed.lineage))
        val (db, me) = parsed.resources
        assertEquals(listOf("module.db.aws_db_instance.main", "aws", "module.db"), listOf(db.address, db.provider, db.module))
        assertEquals("data.aws_caller_identity.me", me.address)
        assertEquals("0", me.instances.single().key)

        val instance = db.instances.single()
        assertEquals("\"primary\"", instance.key)
        assertEquals("db-1", instance.id)
        val hidden = StateParser.HIDDEN
        assertEquals(
            mapOf(
                "id" to "db-1", "username" to hidden, "password" to hidden, "engine" to "postgres",
                "connection" to "postgres://admin:$hidden@db.internal:5432/app",
                "tags" to """{"team":"core","deploy_token":"$hidden"}""",
            ),
            instance.identifiers,
        )
        assertEquals(
            listOf(
                Triple("endpoint", "db.internal:5432", false),
                Triple("dsn", "postgres://app:$hidden@db.internal/app", false),
                Triple("admin_password", hidden, true),
                Triple("settings", """{"url":"https://x","api_key":"$hidden"}""", false),
            ),
            parsed.outputs.map { Triple(it.name, it.value, it.sensitive) },
        )
        // Every value hidden or masked is counted, in the outputs too.
        assertEquals(7, parsed.hidden)

        assertEquals(422, assertThrows<CloudException> { StateParser.parse("""{"version": 3}""") }.status)
        assertEquals(422, assertThrows<CloudException> { StateParser.parse("not json") }.status)
    }
}
