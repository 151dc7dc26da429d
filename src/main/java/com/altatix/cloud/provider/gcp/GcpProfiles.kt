package com.altatix.cloud.provider.gcp

import com.altatix.client.Json
import com.altatix.client.response.cloud.CloudProfileResponse
import com.altatix.cloud.CloudEnvironment
import com.altatix.cloud.setup.IniFile
import org.sqlite.SQLiteConfig
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager

/**
 * Discovers GCP access: `gcloud` configurations (`~/.config/gcloud/configurations/`,
 * each an INI for one account/project) plus Application Default Credentials
 * (`$GOOGLE_APPLICATION_CREDENTIALS` or `~/.config/gcloud/application_default_credentials.json`).
 *
 * The profile id is `"gcloud:<configName>"` (or `"adc"`); status is left `"unknown"` except
 * configurations whose account has no signed-in credential, which are `"none"`.
 */
class GcpProfiles(private val environment: CloudEnvironment) {

    /** All discovered profiles: gcloud configurations plus the ADC entry. */
    fun all(): List<CloudProfileResponse> = configurations() + listOfNotNull(applicationDefault())

    /** Parse the named gcloud configuration (`~/.config/gcloud/configurations/config_<name>`), or
     *  null when absent. */
    fun configuration(name: String): IniFile? =
        environment.gcloudConfigDir
            .resolve("configurations")
            .resolve("config_$name")
            .takeIf { Files.isRegularFile(it) }
            ?.let { IniFile.parse(Files.readString(it)) }

    /**
     * Path to the ADC credentials file: the `GOOGLE_APPLICATION_CREDENTIALS` target, else
     * `~/.config/gcloud/application_default_credentials.json` (present after
     * `gcloud auth application-default login`), or null when the chosen file doesn't exist.
     */
    fun adcFile(): Path? {
        val explicit = environment.env["GOOGLE_APPLICATION_CREDENTIALS"]
        // A blank variable counts as unset. When it names a missing file there is no fallback to
        // the default path, and adcFile returns null.
        val path = if (explicit.isNullOrBlank()) {
            environment.gcloudConfigDir.resolve("application_default_credentials.json")
        } else {
            Path.of(explicit)
        }
        return path.takeIf { Files.isRegularFile(it) }
    }

    private fun configurations(): List<CloudProfileResponse> {
        val dir = environment.gcloudConfigDir.resolve("configurations")
        if (!Files.isDirectory(dir)) return emptyList()
        // A missing or unreadable active_config leaves this null, so no label gets "(active)".
        // Trimming drops the trailing newline so the name can match.
        val active = runCatching { Files.readString(environment.gcloudConfigDir.resolve("active_config")).trim() }.getOrNull()
        // Configs whose account has no signed-in credential can't authenticate — surface as `none`.
        val signedIn = signedInAccounts()
        // Closing the stream releases the directory handle. Sorting by path orders configurations
        // by name for a stable listing.
        return Files.list(dir).use { stream ->
            stream.filter { it.fileName.toString().startsWith("config_") }
                .sorted()
                .toList()
                .mapNotNull { cfg ->
                    val name = cfg.fileName.toString().removePrefix("config_")
                    // An unreadable configuration is skipped rather than failing the whole
                    // listing.
                    val ini = runCatching { IniFile.parse(Files.readString(cfg)) }.getOrNull() ?: return@mapNotNull null
                    // A configuration without core/account has no principal to show and is left
                    // out.
                    val account = ini.value("core", "account") ?: return@mapNotNull null
                    CloudProfileResponse(
                        provider = "gcp",
                        ref = "$GCLOUD$name",
                        label = if (name == active) "$account (active)" else "$account · $name",
                        kind = "gcloud",
                        account = ini.value("core", "project"),
                        principal = account,
                        region = ini.value("compute", "region") ?: ini.value("run", "region"),
                        session = if (signedIn == null || account in signedIn) "unknown" else "none",
                        source = "~/.config/gcloud/configurations/config_$name",
                        signIn = "gcloud auth login $account",
                    )
                }
        }
    }

    /** Attempt to read service-account info from the ADC file; returns null if absent or unreadable. */
    private fun applicationDefault(): CloudProfileResponse? {
        val file = adcFile() ?: return null
        // Malformed JSON yields no ADC entry at all.
        val root = runCatching { Json.mapper.readTree(Files.readString(file)) }.getOrNull() ?: return null
        // A missing "type" becomes empty and is treated as user ADC, not a service-account key.
        val type = root.get("type")?.asString().orEmpty()
        val sa = type == "service_account"
        return CloudProfileResponse(
            provider = "gcp",
            ref = ADC,
            label = if (sa) "Service account key" else "Application Default Credentials",
            kind = if (sa) "service-account" else "adc",
            account = root.get("project_id")?.asString() ?: root.get("quota_project_id")?.asString(),
            principal = root.get("client_email")?.asString(),
            session = "unknown",
            source = if (environment.env["GOOGLE_APPLICATION_CREDENTIALS"].isNullOrBlank())
                "~/.config/gcloud/application_default_credentials.json"
            else
                "GOOGLE_APPLICATION_CREDENTIALS",
            signIn = if (sa) null else "gcloud auth application-default login",
        )
    }

    /** Accounts with a token in the sensitive `credentials.db`, or null if it can't be read. Read-only. */
    private fun signedInAccounts(): Set<String>? {
        // A missing or unreadable credentials.db yields null, not an empty set, so every
        // configuration keeps status "unknown" instead of all being marked "none".
        val db = environment.gcloudConfigDir.resolve("credentials.db").takeIf { Files.isRegularFile(it) } ?: return null
        return runCatching {
            // The connection is read-only, so discovery never writes to gcloud's own credential
            // store.
            val cfg = SQLiteConfig().apply { setReadOnly(true) }
            DriverManager.getConnection("jdbc:sqlite:${db.toAbsolutePath()}", cfg.toProperties()).use { conn ->
                conn.createStatement().use { st ->
                    st.executeQuery("SELECT account_id FROM credentials").use { rs ->
                        buildSet { while (rs.next()) add(rs.getString(1)) }
                    }
                }
            }
        }.getOrNull()
    }

    companion object {
        /**
         * Prefix for configuration refs; config "default" becomes "gcloud:default".
         */
        const val GCLOUD = "gcloud:"
        const val ADC = "adc"
    }
}
