package com.altatix.cloud.provider.aws

import com.altatix.client.response.cloud.CloudProfileResponse
import com.altatix.cloud.CloudEnvironment
import com.altatix.cloud.CloudException
import com.altatix.cloud.setup.IniFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.function.Supplier
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider
import software.amazon.awssdk.profiles.ProfileFile

/**
 * Discovers AWS sign-ins: the profiles of the config file (`~/.aws/config`, `[default]` and
 * `[profile <name>]`) and of the credentials file (`~/.aws/credentials`), plus keys set in the
 * environment (`AWS_ACCESS_KEY_ID` and `AWS_SECRET_ACCESS_KEY`).
 *
 * The ref is the profile's name (or `"environment"`). An SSO profile's session is read from the
 * SSO token cache: `"live"` until its `expiresAt`, `"expired"` after, `"none"` with no token; the
 * others are `"unknown"` until a call is made, or `"none"` when the profile holds no credential.
 */
class AwsProfiles(private val environment: CloudEnvironment) {

    /** All discovered profiles: the files' profiles plus the environment's keys. */
    fun all(): List<CloudProfileResponse> = profiles() + listOfNotNull(fromEnvironment())

    /** The config and credentials files as one profile file for the SDK, or null when neither exists. */
    fun profileFile(): ProfileFile? {
        val files = listOf(
            environment.awsConfigFile to ProfileFile.Type.CONFIGURATION,
            environment.awsCredentialsFile to ProfileFile.Type.CREDENTIALS,
        ).filter { Files.isRegularFile(it.first) }
        if (files.isEmpty()) return null
        val aggregator = ProfileFile.aggregator()
        files.forEach { (path, type) -> aggregator.addFile(ProfileFile.builder().content(path).type(type).build()) }
        return aggregator.build()
    }

    /** The SDK credentials of [profile] in those files, which are read again when they change. */
    fun credentials(profile: String): AwsCredentialsProvider {
        val file = profileFile() ?: throw CloudException(404, "There is no AWS config file on this machine.")
        return ProfileCredentialsProvider.builder()
            .profileFile(Supplier { profileFile() ?: file })
            .profileName(profile)
            .build()
    }

    private fun profiles(): List<CloudProfileResponse> {
        val config = read(environment.awsConfigFile)
        val credentials = read(environment.awsCredentialsFile)
        val names = LinkedHashSet<String>()
        config?.sections?.keys?.forEach { section ->
            when {
                section == "default" -> names += section
                section.startsWith("profile ") -> names += section.removePrefix("profile ").trim()
            }
        }
        credentials?.sections?.keys?.filter { it.isNotBlank() }?.forEach { names += it }
        val sso = SsoSessions(environment.awsSsoCache)
        return names.map { name -> profile(name, config, credentials, sso) }
    }

    private fun profile(name: String, config: IniFile?, credentials: IniFile?, sso: SsoSessions): CloudProfileResponse {
        val section = if (name == "default") "default" else "profile $name"
        fun value(key: String) = config?.value(section, key)
        val inConfig = config?.sections?.containsKey(section) == true
        val keys = credentials?.value(name, "aws_access_key_id") ?: value("aws_access_key_id")

        val ssoSession = value("sso_session")
        val startUrl = value("sso_start_url") ?: ssoSession?.let { config?.value("sso-session $it", "sso_start_url") }
        val role = value("role_arn")
        val login = value("login_session")
        val kind = when {
            ssoSession != null || startUrl != null -> "sso"
            login != null -> "login"
            role != null -> "role"
            value("credential_process") != null || credentials?.value(name, "credential_process") != null -> "process"
            keys != null -> "keys"
            else -> "config"
        }
        val session = when (kind) {
            "sso" -> when (val expires = sso.expiresAt(ssoSession, startUrl)) {
                null -> "none"
                else -> if (expires > System.currentTimeMillis()) "live" else "expired"
            }
            "config" -> "none"
            else -> "unknown"
        }
        return CloudProfileResponse(
            provider = "aws",
            ref = name,
            label = name,
            kind = kind,
            account = value("sso_account_id") ?: (role ?: login)?.let { ACCOUNT.find(it)?.groupValues?.get(1) },
            principal = value("sso_role_name") ?: role ?: login,
            region = value("region") ?: credentials?.value(name, "region"),
            session = session,
            source = if (inConfig) "~/.aws/config" else "~/.aws/credentials",
            signIn = signInArgs(kind, name)?.let { (listOf("aws") + it).joinToString(" ") },
        )
    }

    /** Keys exported in the environment; null unless both the key id and the secret are set. */
    private fun fromEnvironment(): CloudProfileResponse? {
        val id = environment.env["AWS_ACCESS_KEY_ID"].orEmpty()
        val secret = environment.env["AWS_SECRET_ACCESS_KEY"].orEmpty()
        if (id.isBlank() || secret.isBlank()) return null
        return CloudProfileResponse(
            provider = "aws",
            ref = ENVIRONMENT,
            label = "Keys in the environment",
            kind = ENVIRONMENT,
            account = null,
            principal = null,
            region = environment.env["AWS_REGION"] ?: environment.env["AWS_DEFAULT_REGION"],
            session = "unknown",
            source = "AWS_ACCESS_KEY_ID",
        )
    }

    private fun read(file: Path): IniFile? =
        runCatching { file.takeIf { Files.isRegularFile(it) }?.let { IniFile.parse(Files.readString(it)) } }.getOrNull()

    companion object {
        private const val ENVIRONMENT = "environment"

        /** The account id inside an ARN. */
        private val ACCOUNT = Regex("^arn:aws[a-z-]*:(?:iam|sts)::(\\d{12}):")

        /** The `aws` arguments that renew a sign-in of [kind] named [ref]; null when there is none to renew. */
        fun signInArgs(kind: String, ref: String): List<String>? =
            when (kind) {
                "sso" -> listOf("sso", "login", "--profile", ref)
                "login" -> listOf("login", "--profile", ref)
                else -> null
            }
    }
}
