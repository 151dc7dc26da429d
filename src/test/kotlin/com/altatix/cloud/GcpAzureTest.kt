package com.altatix.cloud

import com.altatix.client.request.cloud.CloudConnectRequest
import com.altatix.client.request.cloud.CloudKeysRequest
import com.altatix.client.request.cloud.CloudLogsRequest
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.cloud.metrics.AzureMetric
import com.altatix.cloud.metrics.MetricsQuery
import com.altatix.cloud.metrics.Signals
import com.altatix.cloud.provider.CallFailure
import com.altatix.cloud.provider.azure.AzureMetrics
import com.altatix.cloud.provider.rest.RestClient
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Where Google Cloud and Azure differ from AWS: identity, inventory, metrics and logs, against the stand-in. */
class GcpAzureTest {
    /** A manager over a home holding [signIn], with a connection made to [ref] of [provider]. */
    private suspend fun connected(signIn: Pair<String, String>, provider: String, ref: String): Pair<DefaultCloudManager, String> {
        val cloud = Stand.manager(Stand.folder(signIn))
        return cloud to cloud.connect(CloudConnectRequest(provider, ref, "Test")).id
    }

    @Test
    fun `Google Cloud connects with a key file, Application Default Credentials or a gcloud sign-in`() = runBlocking {
        val home = Stand.folder(GCLOUD_CONFIG)
        val cloud = Stand.manager(home)

        val file = keyFile(home)
        val key = cloud.connect(
            CloudConnectRequest("gcp", "key", "Key", scope = PROJECT, keys = CloudKeysRequest(keyFile = file.toString())),
        )
        assertEquals(PROJECT, key.account)
        assertEquals("Altatix Test", key.accountName)
        assertEquals("reader@altatix-test.iam.gserviceaccount.com", key.principal)

        // The ADC file of the home that discovery read is the one that signs in.
        Files.copy(file, home.resolve(".config/gcloud/application_default_credentials.json"))
        val adc = cloud.connect(CloudConnectRequest("gcp", "adc", "ADC"))
        assertEquals(PROJECT, adc.account)
        assertEquals("reader@altatix-test.iam.gserviceaccount.com", adc.principal)

        val signedIn = cloud.connect(CloudConnectRequest("gcp", "gcloud:test", "Gcloud"))
        assertEquals(PROJECT, signedIn.account)
        assertEquals("dev@altatix.example", signedIn.principal)
        assertEquals(setOf(key.id, adc.id, signedIn.id), cloud.connections().map { it.id }.toSet())
    }

    @Test
    fun `a Google Cloud inventory reads every page`() = runBlocking {
        val (cloud, id) = connected(GCLOUD_CONFIG, "gcp", "gcloud:test")
        val networks = cloud.inventory(id, "compute", null, fresh = false).single()
        assertEquals("allowed", networks.state)
        assertEquals(listOf("default", "shop-vpc"), networks.resources.map { it.name })
    }

    @Test
    fun `Google Cloud metrics come from Cloud Monitoring`() = runBlocking {
        val (cloud, id) = connected(GCLOUD_CONFIG, "gcp", "gcloud:test")
        val read = cloud.metrics(CloudMetricsRequest(id, signals = listOf("run.instances"), last = "1h"))
        val series = read.series.single()
        assertEquals("api", series.resource)
        assertEquals(listOf(2.0, 3.0), series.values)
        assertTrue(read.calls.any { it.startsWith("GET monitoring/v3/timeSeries") }, read.calls.toString())
    }

    @Test
    fun `Google Cloud logs come from Cloud Logging`() = runBlocking {
        val (cloud, id) = connected(GCLOUD_CONFIG, "gcp", "gcloud:test")
        val read = cloud.logs(CloudLogsRequest(id, emptyList(), text = "payment"))
        assertEquals(listOf("GET /health 200", "payment failed: card declined"), read.lines.map { it.message })
        assertEquals("cloud_run_revision api", read.lines.first().source)
        assertEquals("EAE4AUopIiJ", read.next)
        assertEquals("Cloud Logging", read.source)
    }

    @Test
    fun `Azure connects with an az sign-in or a service principal`() = runBlocking {
        val cloud = Stand.manager(Stand.folder(AZURE_PROFILE))
        val signedIn = cloud.connect(CloudConnectRequest("azure", SUBSCRIPTION, "Az"))
        assertEquals(SUBSCRIPTION, signedIn.account)
        assertEquals("Altatix Test", signedIn.accountName)

        val principal = cloud.connect(
            CloudConnectRequest(
                "azure", "principal", "Principal", scope = SUBSCRIPTION,
                keys = CloudKeysRequest(tenantId = TENANT, clientId = CLIENT, clientSecret = "stand-in-secret"),
            ),
        )
        assertEquals(SUBSCRIPTION, principal.account)
        assertEquals(CLIENT, principal.principal)
    }

    @Test
    fun `an Azure inventory follows nextLink`() = runBlocking {
        val (cloud, id) = connected(AZURE_PROFILE, "azure", SUBSCRIPTION)
        val groups = cloud.inventory(id, "resourcegroups", null, fresh = false).single()
        assertEquals("allowed", groups.state)
        assertEquals(listOf("rg-web" to "westeurope", "rg-data" to "northeurope"), groups.resources.map { it.name to it.region })
    }

    @Test
    fun `Azure metrics come from Azure Monitor, and Azure logs are refused clearly`() = runBlocking {
        val (cloud, id) = connected(AZURE_PROFILE, "azure", SUBSCRIPTION)
        val read = cloud.metrics(CloudMetricsRequest(id, signals = listOf("web.requests"), last = "1h"))
        val series = read.series.single()
        assertEquals("shop", series.resource)
        assertEquals(listOf(12.0, 7.0), series.values)

        assertEquals(501, Stand.refused { cloud.logs(CloudLogsRequest(id, emptyList())) }.status)
    }

    @Test
    fun `two signals of one Azure metric each get their own aggregation`() {
        val total = Signals.find("web.requests")!!
        val average = total.copy(id = "web.requests.average", source = AzureMetric("Microsoft.Web/sites", "Requests", "Average"))
        val metrics = AzureMetrics(RestClient(Stand.environment(Stand.folder())), { "token" }, SUBSCRIPTION) { CallFailure(it.status, it.body) }
        val now = Instant.now()
        val read = metrics.read(MetricsQuery(listOf(total, average), emptyList(), now.minusSeconds(3600), now, 60, "", false)) {}
        assertEquals(listOf(listOf(12.0, 7.0), listOf(6.0, 3.5)), read.series.map { it.values })
    }

    private companion object {
        const val PROJECT = "altatix-test"
        const val SUBSCRIPTION = "00000000-0000-0000-0000-000000000001"
        const val TENANT = "00000000-0000-0000-0000-0000000000aa"
        const val CLIENT = "11111111-1111-1111-1111-111111111111"

        val GCLOUD_CONFIG = ".config/gcloud/configurations/config_test" to
            "[core]\naccount = dev@altatix.example\nproject = $PROJECT\n\n[compute]\nregion = europe-west1\n"

        val AZURE_PROFILE = ".azure/azureProfile.json" to """
            {"installationId": "stand-in", "subscriptions": [{"id": "$SUBSCRIPTION", "name": "Altatix Test",
              "state": "Enabled", "user": {"name": "dev@altatix.example", "type": "user"}, "isDefault": true,
              "tenantId": "$TENANT", "environmentName": "AzureCloud"}]}
        """.trimIndent()

        /** A service-account key file whose token endpoint is the stand-in's, with a fresh RSA key. */
        fun keyFile(home: Path): Path {
            val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
            val pem = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(pair.private.encoded)
            val file = home.resolve("key.json")
            Files.writeString(
                file,
                com.altatix.client.Json.write(
                    mapOf(
                        "type" to "service_account",
                        "project_id" to PROJECT,
                        "private_key_id" to "0123456789abcdef",
                        "private_key" to "-----BEGIN PRIVATE KEY-----\n$pem\n-----END PRIVATE KEY-----\n",
                        "client_email" to "reader@altatix-test.iam.gserviceaccount.com",
                        "client_id" to "109876543210987654321",
                        "token_uri" to "${Stand.endpoint}/oauth2.googleapis.com/token",
                    ),
                ),
            )
            return file
        }
    }
}
