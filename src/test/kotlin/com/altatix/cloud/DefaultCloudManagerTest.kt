package com.altatix.cloud

import com.altatix.client.request.cloud.CloudBreakdownRequest
import com.altatix.client.request.cloud.CloudBrowseRequest
import com.altatix.client.request.cloud.CloudConnectRequest
import com.altatix.client.request.cloud.CloudKeysRequest
import com.altatix.client.request.cloud.CloudLogsRequest
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.request.cloud.CloudReadRequest
import com.altatix.client.request.cloud.CloudSignInRequest
import com.altatix.client.request.cloud.TerraformStateRequest
import com.altatix.cloud.keys.CloudKeyStore
import com.altatix.cloud.provider.aws.AwsProbes
import java.nio.file.Path
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The cloud manager's jobs against the AWS stand-in, each reached as the app reaches it. */
class DefaultCloudManagerTest {
    private val queues = listOf(
        "https://sqs.us-east-1.amazonaws.com/123456789012/orders",
        "https://sqs.us-east-1.amazonaws.com/123456789012/orders-dlq.fifo",
    )

    /** A home with the `test` profile. */
    private fun home(): Path = Stand.folder(".aws/config" to Stand.AWS_CONFIG, ".aws/credentials" to Stand.AWS_CREDENTIALS)

    /** A manager over [home], with a connection to the `test` profile made for [folder]. */
    private suspend fun connected(folder: Path? = null, regions: List<String> = emptyList()): Pair<DefaultCloudManager, String> {
        val cloud = Stand.manager(home(), folder)
        return cloud to cloud.connect(CloudConnectRequest("aws", "test", "Test", regions)).id
    }

    @Test
    fun `a connection is kept after one identity call`() = runBlocking {
        val cloud = Stand.manager(home())
        val made = cloud.connect(CloudConnectRequest("aws", "test", "Test"))
        assertEquals("123456789012", made.account)
        assertEquals("arn:aws:iam::123456789012:user/reader", made.principal)
        assertEquals(listOf(made.id), cloud.connections().map { it.id })
        assertEquals(
            listOf("connect sts:GetCallerIdentity ok"),
            cloud.activity(10).map { "${it.askedBy} ${it.operation} ${it.outcome}" },
        )
    }

    @Test
    fun `the open folder's connections come first, and a removed one goes with its keys`() = runBlocking {
        val home = home()
        val here = Stand.manager(home, Stand.folder())
        val keyed = here.connect(
            CloudConnectRequest(
                "aws", "keys", "Keys",
                keys = CloudKeysRequest("AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY"),
            ),
        )
        val other = Stand.manager(home).connect(CloudConnectRequest("aws", "test", "Test"))
        val keys = CloudKeyStore(home.resolve(".altatix/cloud/cloud-keys.json"))
        assertNotNull(keys[keyed.id])

        // The newer connection was made elsewhere: the folder's still comes first here.
        assertEquals(listOf(keyed.id, other.id), here.connections().map { it.id })

        assertEquals(listOf(other.id), here.remove(keyed.id).map { it.id })
        assertNull(keys[keyed.id])
    }

    @Test
    fun `discover ranks the sign-in the folder names first`() = runBlocking {
        val home = Stand.folder(
            ".aws/config" to Stand.AWS_CONFIG + "[profile other]\nregion = eu-west-1\n",
            ".aws/credentials" to Stand.AWS_CREDENTIALS,
        )
        val root = Stand.folder("main.tf" to "provider \"aws\" {\n  profile = \"test\"\n  region  = \"us-east-1\"\n}\n")
        val found = Stand.manager(home, root).discover()
        assertEquals(listOf("test", "other"), found.profiles.filter { it.provider == "aws" }.map { it.ref })
        assertEquals(setOf("profile", "region"), found.clues.map { it.kind }.toSet())
        assertEquals(listOf("test"), found.suggested)
        assertEquals(true, found.tools["aws"])
    }

    @Test
    fun `check runs every probe in every region and keeps the verdicts`() = runBlocking {
        val (cloud, id) = connected(regions = listOf("us-east-1", "eu-west-1"))
        val access = cloud.check(id).access
        assertEquals(AwsProbes.ALL.sumOf { if (it.regional) 2L else 1L }, access.size.toLong())
        val state = access.associate { (it.label to it.region) to it.state }
        assertEquals("allowed", state["SQS" to "us-east-1"])
        // A call the stand-in has no answer for comes back 404: the check failed, it was not refused.
        assertEquals("failed", state["SQS" to "eu-west-1"])
        assertEquals(access, cloud.connections().single().access)
        assertEquals(access.size, cloud.activity(500).count { it.askedBy == "check" })
    }

    @Test
    fun `signIn runs the sso profile's aws sso login`() = runBlocking {
        val home = Stand.folder(
            ".aws/config" to "[profile sso-dev]\nsso_start_url = https://example.awsapps.com/start\n" +
                "sso_region = us-east-1\nsso_account_id = 123456789012\nsso_role_name = ReadOnly\nregion = us-east-1\n",
        )
        val cloud = Stand.manager(home)
        val done = cloud.signIn(CloudSignInRequest("aws", "sso-dev"))
        assertTrue(done.ok, done.output)
        assertTrue("sso-dev" in done.output, done.output)
        assertEquals("aws sso login --profile sso-dev", cloud.activity(1).single().operation)
    }

    @Test
    fun `inventory reads every page and is cached until asked fresh`() = runBlocking {
        val (cloud, id) = connected()
        val read = cloud.inventory(id, "sqs", null, fresh = false).single()
        assertEquals("allowed", read.state)
        assertEquals("us-east-1", read.region)
        assertEquals(queues, read.resources.map { it.id })
        assertEquals(listOf("sqs:ListQueues ×2"), read.calls)

        fun reads() = runBlocking { cloud.activity(50).count { it.askedBy == "inventory" } }
        assertEquals(read, cloud.inventory(id, "sqs", "us-east-1", fresh = false).single())
        assertEquals(1, reads())
        assertEquals(queues, cloud.inventory(id, "sqs", null, fresh = true).single().resources.map { it.id })
        assertEquals(2, reads())
    }

    @Test
    fun `browse opens a table and read makes one read-only call`() = runBlocking {
        val (cloud, id) = connected()
        val table = cloud.browse(CloudBrowseRequest(id, "dynamodb", "table", "orders", region = "us-east-1"))
        assertEquals("ACTIVE", table.details["status"])
        assertEquals("id (hash)", table.details["keys"])
        assertEquals(listOf("by-customer"), table.entries.map { it.name })
        assertEquals(listOf("dynamodb:DescribeTable", "dynamodb:DescribeContinuousBackups"), table.calls)

        val read = cloud.read(CloudReadRequest(id, service = "dynamodb", operation = "DescribeTable", params = mapOf("TableName" to "orders")))
        assertEquals("dynamodb:DescribeTable", read.operation)
        assertTrue("orders" in read.result.toString(), read.result.toString())

        // A later page echoes the Marker it was asked from: the next page is its NextMarker.
        val zones = cloud.read(CloudReadRequest(id, service = "route53", operation = "ListHostedZones", next = "Z1"))
        assertEquals("Z2", zones.next)
    }

    @Test
    fun `terraformState reads the folder's local state and S3 state through the connection`() = runBlocking {
        val local = "{\"version\":4,\"terraform_version\":\"1.9.0\",\"serial\":3,\"lineage\":\"l\",\"outputs\":{},\"resources\":[" +
            "{\"mode\":\"managed\",\"type\":\"aws_s3_bucket\",\"name\":\"site\",\"provider\":\"aws\",\"instances\":[{\"attributes\":{\"id\":\"site\"}}]}]}"
        val root = Stand.folder(
            "terraform.tfstate" to local,
            "remote/main.tf" to "terraform {\n  backend \"s3\" {\n    bucket = \"tf-state\"\n    key    = \"app/terraform.tfstate\"\n" +
                "    region = \"us-east-1\"\n  }\n}\n",
        )
        val (cloud, _) = connected(root)

        val here = cloud.terraformState(TerraformStateRequest())
        assertEquals("local", here.backend)
        assertEquals(3L, here.serial)
        assertEquals(listOf("aws_s3_bucket.site"), here.resources.map { it.address })

        val remote = cloud.terraformState(TerraformStateRequest(dir = "remote"))
        assertEquals("s3", remote.backend)
        assertEquals("s3://tf-state/app/terraform.tfstate", remote.location)
        assertEquals(7L, remote.serial)
        assertEquals(listOf("aws_sqs_queue.orders"), remote.resources.map { it.address })
    }

    @Test
    fun `metrics reads a signal's series from CloudWatch`() = runBlocking {
        val (cloud, id) = connected()
        val read = cloud.metrics(CloudMetricsRequest(id, signals = listOf("sqs.visible"), last = "1h", baseline = false))
        val series = read.series.single()
        assertEquals("orders", series.resource)
        assertEquals("us-east-1", series.region)
        assertEquals(listOf(3.0, 5.0), series.values)
        assertEquals(listOf("cloudwatch:ListMetrics", "cloudwatch:GetMetricData"), read.calls)
        assertEquals(emptyList<String>(), read.missing)
    }

    @Test
    fun `logs reads matching lines from CloudWatch Logs`() = runBlocking {
        val (cloud, id) = connected()
        val read = cloud.logs(CloudLogsRequest(id, listOf("/app/web"), text = "order"))
        assertEquals(listOf("INFO order 17 placed", "ERROR payment 17 failed"), read.lines.map { it.message })
        assertEquals("/app/web web/1", read.lines.first().source)
        assertEquals(listOf("logs:FilterLogEvents"), read.calls)
        assertEquals("CloudWatch Logs", read.source)
    }

    @Test
    fun `breakdown splits resources and log lines`() = runBlocking {
        val (cloud, id) = connected()
        val kinds = cloud.breakdown(CloudBreakdownRequest(id, "resources", "kind", "sqs", null, null, null))
        assertEquals(mapOf("queue" to 1.0, "FIFO queue" to 1.0), kinds.slices.associate { it.label to it.value })
        assertEquals(2.0, kinds.total)

        val levels = cloud.breakdown(CloudBreakdownRequest(id, "logs", null, null, null, CloudLogsRequest(id, listOf("/app/web")), null))
        assertEquals(2.0, levels.total)
        assertEquals("pie", levels.view)
    }

    @Test
    fun `xray reads summaries, traces and the service graph over the connection's session`() = runBlocking {
        val (cloud, id) = connected()
        val to = Instant.now()
        val from = to.minusSeconds(3600)
        cloud.xray(id).use { reader ->
            val page = reader.traceSummaries("us-east-1", from, to, null, null)!!
            assertEquals(listOf("1-67748000-0123456789abcdef01234567"), page.ids)
            val batch = reader.traces("us-east-1", page.ids)!!
            assertEquals(page.ids, batch.traces.map { it.id })
            assertTrue(batch.traces.single().segments.single().contains("\"web\""))
            val graph = reader.serviceGraph("us-east-1", from, to)!!
            assertEquals(listOf("web" to 2L, "orders" to null), graph.map { it.name to it.errors })
        }
        assertEquals(
            setOf("xray:GetTraceSummaries", "xray:BatchGetTraces", "xray:GetServiceGraph"),
            cloud.activity(10).filter { it.askedBy == "xray" }.map { it.operation }.toSet(),
        )
    }
}
