package com.altatix.cloud.kube

import com.altatix.client.observability.KubeTraceBackend
import com.altatix.client.request.kube.KubeAddEksRequest
import com.altatix.client.request.kube.KubeDescribeRequest
import com.altatix.client.request.kube.KubeLogsRequest
import com.altatix.cloud.Stand
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Every KubeManager job through DefaultKubeManager as the app builds it, against the stand-in Kubernetes server
 * (`kube.test`) that the kubeconfig written into the test's home names.
 */
class KubeManagerTest {
    private fun home(vararg more: Pair<String, String>): Path = Stand.folder(".kube/config" to Stand.KUBECONFIG, *more)

    private fun <T> kube(home: Path = home(), work: suspend (DefaultKubeManager) -> T): T =
        DefaultKubeManager(Stand.environment(home)).use { runBlocking { withTimeout(60_000) { work(it) } } }

    @Test
    fun `contexts are the clusters the kubeconfig names`() = kube(
        // A live sign-in named like the cluster, with no account match and no kubeconfig naming it (cache: SHA-1 of corp).
        home(
            ".aws/config" to "[profile shop]\nsso_session = corp\n[sso-session corp]\nsso_start_url = https://corp.awsapps.com/start\n",
            ".aws/sso/cache/ee0bfd2552fbd840c02cc48b6e823320543c450f.json" to """{"expiresAt": "2999-01-01T00:00:00Z"}""",
        ),
    ) { kube ->
        val contexts = kube.contexts().associateBy { it.name }
        assertEquals(setOf("stand", "shop-eks"), contexts.keys)
        assertTrue(contexts.getValue("stand").current)
        assertEquals("a token", contexts.getValue("stand").auth)
        assertNull(contexts.getValue("stand").eksCluster)
        val eks = contexts.getValue("shop-eks")
        assertFalse(eks.current)
        assertEquals("`aws eks get-token`", eks.auth)
        assertEquals("shop" to "eu-central-1", eks.eksCluster to eks.eksRegion)
        assertNull(eks.suggestedProfile)
    }

    @Test
    fun `watch sends the kind's list first`() = kube { kube ->
        val list = kube.watch("stand", "pods", "shop").first()
        assertNull(list.error)
        assertEquals("pods", list.kind)
        assertEquals(listOf("web-1", "web-2"), list.items.map { it.name })
    }

    @Test
    fun `describe gives an object's sheet with its events and pods`() = kube { kube ->
        val sheet = kube.describe(KubeDescribeRequest("stand", "deployments", "web", "shop"))
        assertEquals("web", sheet.object_.name)
        assertEquals(listOf("Available", "Progressing"), sheet.conditions.map { it.type })
        assertEquals("registry.example.com/shop/web:1.4.2", sheet.containers.single().image)
        assertEquals(listOf("web-1", "web-2"), sheet.pods.map { it.name })
        assertEquals(2, sheet.events.size)
        assertTrue(sheet.events[0].createdAt!! > sheet.events[1].createdAt!!)
        assertFalse("hunter2" in sheet.rawYaml)
    }

    @Test
    fun `addEks adds the cluster through aws eks update-kubeconfig`() = kube(home(".aws/config" to Stand.AWS_CONFIG)) { kube ->
        val contexts = kube.addEks(KubeAddEksRequest("shop", "eu-central-1", "test"))
        val added = contexts.single { it.current }
        assertEquals("arn:aws:eks:eu-central-1:123456789012:cluster/shop", added.name)
        assertEquals(Triple("shop", "eu-central-1", "123456789012"), Triple(added.eksCluster, added.eksRegion, added.account))
        assertEquals("test", added.suggestedProfile)
        assertTrue(contexts.any { it.name == "stand" })
    }

    @Test
    fun `addEks checks the name, region and profile, and names a cluster it cannot add`() = kube { kube ->
        assertEquals(400, Stand.refused { kube.addEks(KubeAddEksRequest("shop; rm -rf", "eu-central-1", "test")) }.status)
        assertEquals(400, Stand.refused { kube.addEks(KubeAddEksRequest("shop", "Frankfurt", "test")) }.status)
        assertEquals(400, Stand.refused { kube.addEks(KubeAddEksRequest("shop", "eu-central-1", "--debug")) }.status)
        assertEquals(502, Stand.refused { kube.addEks(KubeAddEksRequest("gone", "eu-central-1", "test")) }.status)
        assertEquals(listOf("stand", "shop-eks"), kube.contexts().map { it.name })
    }

    @Test
    fun `logs read a container's last lines with their times`() = kube { kube ->
        val logs = kube.logs(KubeLogsRequest("stand", "shop", "web-1", tail = 10))
        assertEquals("web-1/web", logs.title)
        assertEquals(LOG_LINES, logs.lines.map { it.message })
        assertEquals(1796119206000, logs.lines.first().at)
        val previous = kube.logs(KubeLogsRequest("stand", "shop", "web-1", tail = 10, previous = true))
        assertEquals("web-1/web (previous run)", previous.title)
        assertEquals(listOf("panic: database is unreachable"), previous.lines.map { it.message })
    }

    @Test
    fun `follow sends the container's lines a block at a time`() = kube { kube ->
        val block = kube.follow("stand", "shop", "web-1", "web", 10).first()
        assertEquals(LOG_LINES.first(), block.first().text)
        assertTrue(LOG_LINES.containsAll(block.map { it.text }))
    }

    @Test
    fun `traceBackends names the tracing services`() = kube { kube ->
        assertEquals(
            listOf(KubeTraceBackend("jaeger", "tracing", "jaeger-query", 80), KubeTraceBackend("tempo", "observability", "tempo", 3200)),
            kube.traceBackends("stand"),
        )
    }

    @Test
    fun `diagnoseTracing reads instrumentations, workloads and pods`() = kube { kube ->
        val diagnosis = kube.diagnoseTracing("stand", null, "shop", "deployment", "web")
        assertEquals(listOf("http://tempo.observability:4317"), diagnosis.instrumentations.map { it.exporterEndpoint })
        assertEquals(listOf("java", "python"), diagnosis.instrumentations.single().injectedLanguages)
        assertEquals(listOf(1, 1, 1), listOf(diagnosis.totalWorkloads, diagnosis.annotatedWorkloads, diagnosis.instrumentedPods))
        val web = diagnosis.workload!!
        assertTrue(web.annotated && web.instrumented)
        assertEquals("java", web.language)
        assertEquals(400, Stand.refused { kube.diagnoseTracing("stand", null, "Shop!", null, null) }.status)
    }

    @Test
    fun `forward refuses a bad service name and a service that is not there`() = kube { kube ->
        assertEquals(400, Stand.refused { kube.forward("stand", null, "shop", "Web_Front", 80) }.status)
        assertEquals(404, Stand.refused { kube.forward("stand", null, "shop", "nope", 80) }.status)
    }

    @Test
    fun `a refused read is named with its status`() = kube { kube ->
        val watched = kube.watch("stand", "secrets", "shop").first()
        assertEquals(403, watched.status)
        assertTrue(watched.error!!.startsWith("Your identity may not read this in stand: secrets is forbidden"), watched.error)
        val described = Stand.refused { kube.describe(KubeDescribeRequest("stand", "secrets", "db", "shop")) }
        assertEquals(403, described.status)
        assertTrue(described.message.startsWith("Your identity may not read this in stand: secrets \"db\" is forbidden"), described.message)
        val followed = Stand.refused { kube.follow("stand", "shop", "web-1", "sidecar", 10).first() }
        assertEquals(403, followed.status)
        assertTrue(followed.message.startsWith("Your identity may not read this in stand: pods \"web-1\" is forbidden"), followed.message)
    }

    @Test
    fun `an EKS cluster that refuses a profile names who it refused`() =
        kube(home(".aws/config" to Stand.AWS_CONFIG, ".aws/credentials" to Stand.AWS_CREDENTIALS)) { kube ->
            val watched = kube.watch("shop-eks", "pods", "shop", "test").first()
            assertEquals(403, watched.status)
            assertTrue(watched.error!!.startsWith("The cluster does not let arn:aws:iam::123456789012:user/reader in."), watched.error)
        }

    @Test
    fun `a kind or a context that does not exist, or a profile for a cluster that is not EKS, is refused`() = kube { kube ->
        assertEquals(400, Stand.refused { kube.describe(KubeDescribeRequest("stand", "widgets", "web", "shop")) }.status)
        assertEquals(400, Stand.refused { kube.watch("stand", "widgets", "shop").first() }.status)
        assertEquals(404, Stand.refused { kube.describe(KubeDescribeRequest("elsewhere", "pods", "web-1", "shop")) }.status)
        assertEquals(400, Stand.refused { kube.describe(KubeDescribeRequest("stand", "pods", "web-1", "shop", profile = "test")) }.status)
    }

    private companion object {
        val LOG_LINES = listOf("Starting web on :8080", "ERROR payment gateway timed out after 30s", "GET /health 200")
    }
}
