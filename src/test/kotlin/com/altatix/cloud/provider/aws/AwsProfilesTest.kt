package com.altatix.cloud.provider.aws

import com.altatix.cloud.CloudEnvironment
import com.altatix.cloud.Stand
import java.security.MessageDigest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class AwsProfilesTest {
    private val config = """
        [default]
        region = eu-west-1

        [profile dev]
        sso_session = corp
        sso_account_id = 111122223333
        sso_role_name = ReadOnly
        region = ap-south-1

        [sso-session corp]
        sso_start_url = https://corp.awsapps.com/start
        sso_region = us-east-1

        [profile legacy]
        sso_start_url = https://legacy.awsapps.com/start
        sso_account_id = 444455556666
        sso_role_name = Admin

        [profile fresh]
        sso_session = never-signed-in

        [profile ops]
        role_arn = arn:aws:iam::777788889999:role/ops-reader
        source_profile = default

        [profile console]
        login_session = arn:aws:sts::123456789012:assumed-role/Dev/me

        [profile proc]
        credential_process = /usr/local/bin/creds

        [profile bare]
        output = json
    """.trimIndent()

    private val credentials = """
        [default]
        aws_access_key_id = AKIAIOSFODNN7EXAMPLE
        aws_secret_access_key = wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY

        [ci]
        aws_access_key_id = AKIAI44QH8DHBEXAMPLE
        aws_secret_access_key = je7MtGbClwBF/2Zp9Utk/h3yCo8nvbEXAMPLEKEY
        region = ap-south-1
    """.trimIndent()

    private fun sha1(text: String) =
        MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun `the sign-ins of the config and credentials files, with their kinds, sessions and commands`() {
        // The AWS CLI caches an SSO token under the SHA-1 of the session name, or of the start URL for a legacy profile.
        val home = Stand.folder(
            ".aws/config" to config,
            ".aws/credentials" to credentials,
            ".aws/sso/cache/${sha1("corp")}.json" to """{"startUrl": "https://corp.awsapps.com/start", "expiresAt": "2999-01-01T00:00:00Z"}""",
            ".aws/sso/cache/${sha1("https://legacy.awsapps.com/start")}.json" to """{"expiresAt": "2020-01-01T00:00:00UTC"}""",
        )

        val provider = AwsProvider(
            CloudEnvironment(
                home = home,
                env = mapOf("AWS_ACCESS_KEY_ID" to "AKIAIOSFODNN7EXAMPLE", "AWS_SECRET_ACCESS_KEY" to "x", "AWS_REGION" to "ap-south-1"),
            ),
        )
        val profiles = provider.profiles()
        val byRef = profiles.associateBy { it.ref }
        assertEquals(
            listOf("default", "dev", "legacy", "fresh", "ops", "console", "proc", "bare", "ci", "environment"),
            profiles.map { it.ref },
        )
        assertEquals(
            mapOf(
                "default" to ("keys" to "unknown"), "dev" to ("sso" to "live"), "legacy" to ("sso" to "expired"),
                "fresh" to ("sso" to "none"), "ops" to ("role" to "unknown"), "console" to ("login" to "unknown"),
                "proc" to ("process" to "unknown"), "bare" to ("config" to "none"), "ci" to ("keys" to "unknown"),
                "environment" to ("environment" to "unknown"),
            ),
            profiles.associate { it.ref to (it.kind to it.session) },
        )

        val dev = byRef.getValue("dev")
        assertEquals(listOf("111122223333", "ReadOnly", "ap-south-1", "~/.aws/config"), listOf(dev.account, dev.principal, dev.region, dev.source))
        assertEquals("777788889999", byRef.getValue("ops").account)
        assertEquals(listOf("ap-south-1", "~/.aws/credentials"), listOf(byRef.getValue("ci").region, byRef.getValue("ci").source))
        assertEquals("ap-south-1", byRef.getValue("environment").region)

        // The command that renews a sign-in: only SSO and console logins have one.
        assertEquals("aws sso login --profile dev", dev.signIn)
        assertEquals(listOf("login", "--profile", "console"), provider.signInCommand(byRef.getValue("console")))
        assertNull(provider.signInCommand(byRef.getValue("default")))

        // The SDK is handed both files as one.
        val sdk = AwsProfiles(CloudEnvironment(home = home, env = emptyMap())).profileFile()!!
        assertEquals("AKIAI44QH8DHBEXAMPLE", sdk.profile("ci").get().property("aws_access_key_id").get())
        assertEquals("corp", sdk.profile("dev").get().property("sso_session").get())
    }
}
