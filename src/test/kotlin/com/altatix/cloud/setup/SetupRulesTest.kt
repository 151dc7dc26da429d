package com.altatix.cloud.setup

import com.altatix.client.response.cloud.CloudClueResponse
import com.altatix.client.response.cloud.CloudProfileResponse
import com.altatix.cloud.CloudEnvironment
import com.altatix.cloud.Stand
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SetupRulesTest {
    @Test
    fun `a folder's files say where it deploys, and never a secret's value`() {
        // A project may live in a folder named like one that is skipped.
        val root = Stand.folder(
            "build/infra/main.tf" to """
                terraform {
                  backend "s3" {
                    bucket  = "acme-state"
                    region  = "ap-south-1"
                    profile = "prod"
                  }
                }
                provider "aws" {
                  region  = "ap-south-1"
                  profile = "prod"
                  allowed_account_ids = ["111122223333"]
                }
                # arn:aws:iam::999999999999:role/commented-out
                resource "aws_iam_role_policy_attachment" "x" {
                  policy_arn = "arn:aws:iam::444455556666:policy/reader"
                }
            """.trimIndent(),
            "build/.env" to "AWS_SECRET_ACCESS_KEY=wJalrXUtnFEMI/K7MDENG\nexport AWS_PROFILE=dev\nAWS_REGION=\$REGION\n",
            "build/.github/workflows/deploy.yml" to """
                jobs:
                  deploy:
                    steps:
                      - uses: aws-actions/configure-aws-credentials@v4
                        with:
                          role-to-assume: arn:aws:iam::111122223333:role/deploy
                          aws-region: ap-south-1
                          project_id: ${'$'}{{ vars.role-to-assume }}
            """.trimIndent(),
            "build/node_modules/lib/main.tf" to "provider \"aws\" {\n  profile = \"vendored\"\n}\n",
            "build/README.md" to "AWS_PROFILE=readme\n",
        ).resolve("build")

        val clues = FolderClues.read(root)
        assertEquals(
            listOf(
                "aws state state in s3://acme-state infra/main.tf:3",
                "aws profile state backend profile = \"prod\" infra/main.tf:5",
                "aws profile profile = \"prod\" infra/main.tf:10",
                "aws region region = \"ap-south-1\" infra/main.tf:9",
                "aws account allowed_account_ids has 111122223333 infra/main.tf:11",
                "aws account an ARN in account 444455556666 infra/main.tf:15",
                "aws secret-name AWS_SECRET_ACCESS_KEY is set here .env:1",
                "aws profile AWS_PROFILE=dev .env:2",
                "aws role assumes arn:aws:iam::111122223333:role/deploy .github/workflows/deploy.yml:6",
                "aws region aws-region: ap-south-1 .github/workflows/deploy.yml:7",
            ).sorted(),
            clues.map { "${it.provider} ${it.kind} ${it.summary} ${it.file}:${it.line}" }.sorted(),
        )
        val state = clues.single { it.kind == "state" }
        assertEquals("ap-south-1" to "prod", state.region to state.profile)
        assertFalse(clues.any { "wJalr" in it.toString() })
    }

    @Test
    fun `profiles are ranked by what the folder's clues back`() {
        fun aws(ref: String, account: String? = null, region: String? = null, session: String = "unknown", principal: String? = null) =
            CloudProfileResponse("aws", ref, ref, "sso", account, principal, region, session, "~/.aws/config")
        val clues = listOf(
            CloudClueResponse("aws", "account", "allowed_account_ids has 111122223333", "main.tf", 3, identifier = "111122223333"),
            CloudClueResponse("aws", "profile", "profile = \"named\"", "main.tf", 4, profile = "named"),
            CloudClueResponse("aws", "region", "region = \"ap-south-1\"", "main.tf", 5, region = "ap-south-1"),
            CloudClueResponse("gcp", "project", "project = \"shop-prod\"", "gcp.tf", 2, identifier = "shop-prod"),
        )
        val profiles = listOf(
            aws("live-reader", session = "live", principal = "ReadOnlyAccess"),
            aws("shell"),
            aws("named", region = "eu-west-1"),
            aws("reaches", account = "111122223333", region = "ap-south-1", session = "live"),
            CloudProfileResponse("gcp", "me@shop.com", "me@shop.com", "user", "shop-prod", "me@shop.com", null, "live", "gcloud"),
        )

        val ranked = ProfileRanking.rank(profiles, clues, mapOf("AWS_PROFILE" to "shell"))
        assertEquals(
            listOf("reaches" to 5, "gcp/me@shop.com" to 4, "named" to 3, "shell" to 2, "live-reader" to 0),
            ranked.map { (if (it.provider == "gcp") "gcp/${it.ref}" else it.ref) to it.match },
        )
        assertEquals(
            listOf("reaches account 111122223333 that main.tf:3 names", "its region ap-south-1 is the folder's", "signed in now"),
            ranked.first().because,
        )
        // A live read-only sign-in that the folder does not name is not a match.
        assertEquals(listOf("signed in now", "its role only reads"), ranked.single { it.ref == "live-reader" }.because)
        assertEquals(listOf("reaches", "me@shop.com"), ProfileRanking.suggested(ranked))
    }

    @Test
    fun `a cloud CLI is found as an executable on PATH or in the home's SDK`() {
        val files = listOf("plain/aws", "bin/aws", "home/google-cloud-sdk/bin/gcloud")
        val dir = Stand.folder(*files.map { it to "#!/bin/sh\n" }.toTypedArray())
        val (plain, bin, sdk) = files.map(dir::resolve)
        listOf(bin, sdk).forEach { Files.setPosixFilePermissions(it, PosixFilePermissions.fromString("rwxr-xr-x")) }
        Files.setPosixFilePermissions(plain, PosixFilePermissions.fromString("rw-r--r--"))
        val tools = Tools(CloudEnvironment(home = dir.resolve("home"), env = mapOf("PATH" to "${plain.parent}:${bin.parent}")))

        assertEquals(bin, tools.find("aws"))
        if (listOf("/opt/homebrew/bin", "/usr/local/bin", "/usr/bin").none { Files.isExecutable(Path.of(it, "gcloud")) }) {
            assertEquals(sdk, tools.find("gcloud"))
        }
        assertThrows<IllegalArgumentException> { tools.find("kubectl") }
    }
}
