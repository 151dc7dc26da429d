package com.altatix.cloud.chat

import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.client.Json
import com.altatix.client.request.ChatContextRequest
import com.altatix.client.request.ChatMentionRequest
import com.altatix.client.request.CloudMentionRequest
import com.altatix.client.request.cloud.CloudConnectRequest
import com.altatix.cloud.Stand
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The agent's tools, called by name with JSON arguments as the chat host calls them, against the stand-ins. */
class CloudAgentTest {
    private val home = Stand.folder(
        ".aws/config" to CONFIG,
        ".aws/credentials" to Stand.AWS_CREDENTIALS,
        ".kube/config" to Stand.KUBECONFIG,
    )
    private val root: Path = Files.createDirectories(home.resolve("shop"))
    private val cloud = Stand.manager(home, root)
    private val agent = CloudAgentExample.agent(cloud, Stand.environment(home), root)

    private fun call(tool: String, args: String = "{}", agent: CloudAgent = this.agent): ToolResult =
        runBlocking { agent.tools.call(tool, Json.mapper.readTree(args), ToolContext()) }

    private fun fails(tool: String, args: String = "{}", agent: CloudAgent = this.agent): ToolFailure =
        assertThrows<ToolFailure> { call(tool, args, agent) }

    /** A keys connection in us-west-2, kept after its identity call to the stand-in. */
    private fun connect(): String = runBlocking { cloud.connect(CloudConnectRequest("aws", "test", "Test")).id }

    @Test
    fun `sign-ins are listed, and the sign-in and connect cards proposed`() {
        val found = call("cloud_sign_ins").content
        assertTrue("aws `dev` (dev): sso" in found && "aws `test` (test): keys" in found, found)

        val signIn = call("show_cloud_sign_in", """{"provider":"aws","ref":"dev","why":"the folder's account"}""")
        assertEquals("cloud_sign_in", signIn.widget?.kind)
        assertEquals("aws sso login --profile dev", signIn.widget?.data?.get("command"))

        val connect = call("show_cloud_connect", """{"provider":"aws","ref":"test","name":"Shop","regions":["us-west-2"],"why":"keys"}""")
        assertEquals("cloud_connect", connect.widget?.kind)
        assertEquals(listOf("us-west-2"), connect.widget?.data?.get("regions"))
    }

    @Test
    fun `connections are listed and their access checked`() {
        val id = connect()
        assertTrue("`$id` Test (aws, keys): acts as arn:aws:iam::123456789012:user/reader" in call("cloud_connections").content)
        val checked = call("cloud_check_access", """{"connection":"$id"}""")
        assertTrue(checked.content.startsWith("- `$id` Test") && "Access: " in checked.content, checked.content)
        assertTrue(Regex("\\d+ of \\d+ allowed").matches(checked.summary), checked.summary)
    }

    @Test
    fun `what is deployed is listed, opened and read`() {
        connect()
        val listed = call("cloud_inventory", """{"service":"logs"}""").content
        assertTrue("log group `/ecs/checkout`" in listed && "[opens" in listed, listed)

        val opened = call("cloud_browse", """{"service":"logs","kind":"log group","id":"/ecs/checkout","name":"/ecs/checkout","region":"us-west-2"}""")
        assertTrue("log stream `web/checkout/4f1c`" in opened.content, opened.content)

        val read = call("cloud_read", """{"service":"logs","operation":"DescribeLogGroups","region":"us-west-2"}""")
        assertTrue(read.content.startsWith("logs:DescribeLogGroups in us-west-2:") && "/ecs/checkout" in read.content, read.content)
    }

    @Test
    fun `metrics, logs and a breakdown are shown as cards`() {
        connect()
        val metrics = call("show_cloud_metrics", """{"signals":["sqs.sent"],"last":"3h"}""")
        assertEquals("cloud_timeseries", metrics.widget?.kind)
        assertEquals("1 series", metrics.summary)

        val logs = call("show_cloud_logs", """{"groups":["/ecs/checkout"],"last":"1h"}""")
        assertEquals("cloud_logs", logs.widget?.kind)
        assertEquals("3 lines", logs.summary)
        assertTrue("×2 [error]" in logs.content, logs.content)

        val split = call("show_cloud_breakdown", """{"of":"resources","by":"kind","service":"logs"}""")
        assertEquals("cloud_breakdown", split.widget?.kind)
        assertTrue("- log group: 1" in split.content, split.content)
    }

    @Test
    fun `the kubeconfig's clusters are listed and an EKS cluster proposed`() {
        val contexts = call("kube_contexts").content
        assertTrue("`stand`" in contexts, contexts)

        val card = call("show_kube_add_eks", """{"cluster":"orders","region":"us-west-2","profile":"test","why":"not in the kubeconfig"}""")
        assertEquals("kube_add_eks", card.widget?.kind)
    }

    @Test
    fun `a board is made, changed, read, shown and listed`() {
        connect()
        val made = call("make_cloud_board", """{"name":"Orders","last":"1h","panels":[{"spec":{"kind":"note","text":"Orders at a glance"}}]}""")
        assertTrue(made.content.startsWith("Made the board. Board `") && "1 panel," in made.content, made.content)

        val added = call("add_cloud_board_panels", """{"panels":[{"spec":{"kind":"logs","groups":["/ecs/checkout"]},"title":"Checkout logs"}]}""")
        assertTrue("Checkout logs (" in added.content && "logs with Test" in added.content, added.content)
        assertEquals("2 panels", added.summary)
        val panel = Regex("- `([^`]+)` Checkout logs").find(added.content)!!.groupValues[1]

        val changed = call("change_cloud_board_panel", """{"panel":"$panel","title":"Checkout errors"}""")
        assertTrue("Checkout errors" in changed.content, changed.content)

        val read = call("cloud_board_read")
        assertTrue("Checkout errors (logs with Test" in read.content && ": 3 lines" in read.content, read.content)

        val shown = call("show_cloud_board")
        assertEquals("cloud_board", shown.widget?.kind)
        assertTrue("from 1 connection" in shown.content, shown.content)

        val window = call("change_cloud_board", """{"last":"24h"}""")
        assertTrue("window 24h" in window.content, window.content)

        val removed = call("remove_cloud_board_panel", """{"panel":"$panel"}""")
        assertTrue("1 panel," in removed.content, removed.content)

        val listed = call("cloud_boards").content
        assertTrue(Regex("1 board:\\n- `[^`]+` Orders: 1 panel, window 24h").containsMatchIn(listed), listed)
    }

    @Test
    fun `a choice is asked and more skills are given`() {
        val asked = call("show_choices", """{"question":"Which account?","choices":["prod","dev"]}""")
        assertEquals("choices", asked.widget?.kind)

        val skills = call("request_skills", """{"skills":["boards"]}""")
        assertTrue("# Boards" in skills.content && "`make_cloud_board`" in skills.content, skills.content)
    }

    @Test
    fun `starting picks the skills a question calls for`() {
        val mention = ChatContextRequest(listOf(ChatMentionRequest(CloudMentionRequest(null, "sqs", "queue", "orders"))))
        assertEquals(setOf("resources"), agent.starting("what about this one?", mention))
        assertEquals(setOf("resources", "observe"), agent.starting("how many queues, and their traffic?", null))
        assertEquals(agent.skills.map { it.id }.toSet(), agent.starting("hello there", null))
    }

    @Test
    fun `a missing argument is the tool's failure`() {
        val failure = fails("cloud_check_access")
        assertEquals("connection is required.", failure.message)
        assertEquals("call cloud_connections for the ids.", failure.hint)
    }

    @Test
    fun `an expired sign-in gets the hint to renew it`() {
        connect()
        val failure = fails("cloud_read", """{"service":"logs","operation":"DescribeMetricFilters","region":"us-west-2"}""")
        assertTrue("ExpiredTokenException" in failure.message.orEmpty(), failure.message)
        assertEquals("the sign-in needs renewing: propose show_cloud_sign_in.", failure.hint)
    }

    @Test
    fun `a board tool needs an open folder`() {
        val none = CloudAgentExample.agent(Stand.manager(home), Stand.environment(home), null)
        val failure = fails("cloud_boards", agent = none)
        assertTrue("Open a folder first" in failure.message.orEmpty(), failure.message)
    }

    @Test
    fun `the start prints a call that the tool refuses as failed`() {
        val bare = Stand.folder(".kube/config" to "{ not: [a kubeconfig")
        val (userHome, stdout) = System.getProperty("user.home") to System.out
        val printed = ByteArrayOutputStream()
        System.setProperty("user.home", bare.toString())
        System.setOut(PrintStream(printed))
        try {
            CloudAgentExample.main(arrayOf(bare.toString(), "kube_contexts"))
        } finally {
            System.setProperty("user.home", userHome)
            System.setOut(stdout)
        }
        assertTrue(printed.toString().startsWith("Failed: "), printed.toString())
    }

    private companion object {
        /** A keys profile and an SSO profile, both in us-west-2. */
        const val CONFIG = "[profile test]\nregion = us-west-2\n" +
            "[profile dev]\nsso_session = corp\nsso_account_id = 123456789012\nsso_role_name = ReadOnly\nregion = us-west-2\n" +
            "[sso-session corp]\nsso_start_url = https://corp.awsapps.com/start\nsso_region = us-west-2\n"
    }
}
