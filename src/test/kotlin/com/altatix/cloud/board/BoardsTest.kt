package com.altatix.cloud.board

import com.altatix.client.request.cloud.CloudConnectRequest
import com.altatix.client.request.cloud.board.CloudBoardCreateRequest
import com.altatix.client.request.cloud.board.CloudBoardLayoutRequest
import com.altatix.client.request.cloud.board.CloudBoardReadRequest
import com.altatix.client.request.cloud.board.CloudBoardUpdateRequest
import com.altatix.client.request.cloud.board.CloudBoardWindow
import com.altatix.client.request.cloud.board.CloudPanelPlace
import com.altatix.client.request.cloud.board.CloudPanelRequest
import com.altatix.client.request.cloud.board.CloudPanelUpdateRequest
import com.altatix.client.request.cloud.board.LogsPanelSpec
import com.altatix.client.request.cloud.board.MetricsPanelSpec
import com.altatix.client.request.cloud.board.NotePanelSpec
import com.altatix.cache.MemoryCache
import com.altatix.cache.MemoryPolicy
import com.altatix.cloud.Stand
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

class BoardsTest {
    private val root: Path = Files.createTempDirectory("folder")
    private var open: Path? = root

    /** The cloud manager with one AWS connection in eu-west-1, and the board manager built on its database. */
    private val cloud = Stand.manager(
        Stand.folder(".aws/config" to "[profile test]\nregion = eu-west-1\n", ".aws/credentials" to Stand.AWS_CREDENTIALS),
        root,
    )
    private val connection = runBlocking { cloud.connect(CloudConnectRequest("aws", "test", "Test")).id }
    private val boards = DefaultBoardManager.create(cloud) { open }
    private val folder = root.toString()

    private fun cpu(connection: String = this.connection) =
        MetricsPanelSpec(connection, signals = listOf("rds.cpu_pct"), resources = listOf("orders-db"))

    @Test
    fun `boards are kept with the open folder`() = runBlocking {
        val made = boards.create(folder, CloudBoardCreateRequest(" Orders ", CloudBoardWindow(last = "6h"),
            panels = listOf(CloudPanelRequest(NotePanelSpec("Checkout")))))
        assertEquals("Orders", made.name)
        assertEquals(listOf(made.id to 1), boards.boards(folder).map { it.id to it.panels })
        assertEquals("6h", boards.board(folder, made.id).window.last)

        val changed = boards.update(folder, made.id, CloudBoardUpdateRequest(name = "Orders 2",
            window = CloudBoardWindow(last = "1h", from = 1_765_000_000_000, to = 1_765_003_600_000)))
        assertEquals("Orders 2", changed.name)
        // A start makes the window absolute: the rule is dropped.
        assertEquals(CloudBoardWindow(from = 1_765_000_000_000, to = 1_765_003_600_000), changed.window)
        assertEquals(1, changed.panels.size)

        assertEquals(emptyList<Any>(), boards.delete(folder, made.id))
        assertEquals(404, Stand.refused { boards.board(folder, made.id) }.status)
    }

    @Test
    fun `panels are added, changed, removed and laid out`() = runBlocking {
        val made = boards.create(folder, CloudBoardCreateRequest("Orders", panels = listOf(
            CloudPanelRequest(cpu()), CloudPanelRequest(NotePanelSpec("a")), CloudPanelRequest(NotePanelSpec("b")),
        )))
        // Without a place, panels are packed two by two into the 12 columns.
        assertEquals(listOf(Triple(0, 0, 6), Triple(6, 0, 6), Triple(0, 4, 6)), made.panels.map { Triple(it.x, it.y, it.w) })
        assertEquals(listOf("CPU utilization · orders-db", "line"), made.panels[0].let { listOf(it.title, it.view) })

        val added = boards.addPanel(folder, made.id, CloudPanelRequest(NotePanelSpec("c"), w = 12)).panels.last()
        assertEquals(Triple(0, 8, 12), Triple(added.x, added.y, added.w))
        val placed = boards.addPanel(folder, made.id, CloudPanelRequest(NotePanelSpec("d"), x = 3, y = 20, w = 3)).panels.last()
        assertEquals(Triple(3, 20, 3), Triple(placed.x, placed.y, placed.w))

        val first = made.panels[0].id
        val changed = boards.updatePanel(folder, made.id, first, CloudPanelUpdateRequest(title = "CPU", view = "number", h = 8))
            .panels.single { it.id == first }
        assertEquals(listOf("CPU", "number", "8"), listOf(changed.title, changed.view, changed.h.toString()))
        // An emptied title goes back to the spec's own.
        assertEquals("CPU utilization · orders-db", boards.updatePanel(folder, made.id, first, CloudPanelUpdateRequest(title = " "))
            .panels.single { it.id == first }.title)

        val laid = boards.layout(folder, made.id, CloudBoardLayoutRequest(listOf(CloudPanelPlace(first, 6, 12, 6, 2))))
        assertEquals(listOf(6, 12, 6, 2), laid.panels.single { it.id == first }.let { listOf(it.x, it.y, it.w, it.h) })
        assertEquals(400, Stand.refused { boards.layout(folder, made.id, CloudBoardLayoutRequest(listOf(CloudPanelPlace("x", 0, 0, 6, 2)))) }.status)
        assertEquals(400, Stand.refused { boards.layout(folder, made.id, CloudBoardLayoutRequest(listOf(CloudPanelPlace(first, 8, 0, 6, 2)))) }.status)

        val left = boards.removePanel(folder, made.id, first)
        assertEquals(listOf("a", "b", "c", "d"), left.panels.map { (it.spec as NotePanelSpec).text })
        assertEquals(404, Stand.refused { boards.removePanel(folder, made.id, first) }.status)
    }

    @Test
    fun `a saved board reads onto its window and onto another`() = runBlocking {
        val made = boards.create(folder, CloudBoardCreateRequest("Orders",
            panels = listOf(CloudPanelRequest(cpu()), CloudPanelRequest(NotePanelSpec("Checkout")))))
        val (chart, note) = made.panels.map { it.id }

        val own = boards.read(folder, made.id)
        assertEquals(made.id, own.board)
        assertEquals(60 to 3_600_000L, own.period to own.to - own.from)
        val cpu = own.panels.single { it.id == chart }
        assertNull(cpu.error)
        assertEquals(listOf("orders-db"), cpu.metrics!!.series.map { it.resource })
        assertEquals(97.0, cpu.metrics!!.series.single().values.last())
        assertEquals(listOf(Notices.NEAR_LIMIT), cpu.notices.map { it.kind })
        assertEquals("note", own.panels.single { it.id == note }.kind)

        val other = boards.read(folder, made.id, CloudBoardWindow(last = "3d"))
        assertEquals(900 to 3 * 86_400_000L, other.period to other.to - other.from)
        assertEquals(3 * 86_400_000L, other.panels.single { it.id == chart }.metrics!!.let { it.to - it.from })
    }

    @Test
    fun `an unsaved board reads from its specs, a failing panel answered with its problem`() = runBlocking {
        val read = boards.read(folder, CloudBoardReadRequest(listOf(
            CloudPanelRequest(cpu(), id = "cpu"),
            CloudPanelRequest(LogsPanelSpec(connection, groups = listOf("/ecs/checkout"))),
            CloudPanelRequest(cpu("gone")),
        )))
        assertNull(read.board)
        assertEquals(listOf("cpu", "panel-2", "panel-3"), read.panels.map { it.id })
        val (cpu, logs, gone) = read.panels
        assertEquals(listOf(Notices.NEAR_LIMIT), cpu.notices.map { it.kind })
        assertTrue(logs.error!!.contains("The specified log group does not exist."), logs.error)
        assertTrue(gone.error!!.startsWith("There is no connection gone"), gone.error)
    }

    @Test
    fun `templates chart a kind of resource`() = runBlocking {
        val rds = boards.templates(connection, "rds", listOf("orders-db", " orders-db "))
        // Seven signals: three a row, latency before load.
        assertEquals(listOf("rds.read_latency", "rds.write_latency", "rds.cpu_pct"), rds.panels.take(3).map { it.title })
        assertEquals(listOf(0, 4, 8, 0), rds.panels.take(4).map { it.x })
        assertEquals(listOf("orders-db"), (rds.panels[0].spec as MetricsPanelSpec).resources)
        assertEquals(404, Stand.refused { boards.templates(connection, "nosuch", listOf("x")) }.status)
        assertEquals(404, Stand.refused { boards.templates("gone", "rds", listOf("x")) }.status)
    }

    @Test
    @Timeout(30)
    fun `the live feed reads the metrics panels for as long as it is collected`() {
        val made = runBlocking {
            boards.create(folder, CloudBoardCreateRequest("Orders",
                panels = listOf(CloudPanelRequest(cpu()), CloudPanelRequest(NotePanelSpec("Checkout")))))
        }
        val reads = runBlocking(Hurried) { boards.live(folder, made.id).take(2).toList() }
        assertEquals(2, reads.size)
        reads.forEach { read -> assertEquals(listOf(made.panels[0].id), read.panels.map { it.id }) }
    }

    @Test
    fun `a read is kept for one period from when its load began, so each live tick reads anew`() = runBlocking {
        var now = 0L
        val reads = MemoryCache<String, Int>(this, MemoryPolicy(10, Duration.ofSeconds(60))) { now }
        var loads = 0
        val read: suspend () -> Int = { now += Duration.ofSeconds(1).toNanos(); ++loads }
        assertEquals(1, reads.get("board", read))
        now = Duration.ofSeconds(59).toNanos()
        assertEquals(1, reads.get("board", read))
        now = Duration.ofSeconds(60).toNanos()
        assertEquals(2, reads.get("board", read))
    }

    @Test
    fun `the board checks refuse a bad window, too many panels and a spec naming no connection`() = runBlocking {
        assertEquals(400, Stand.refused { boards.create(folder, CloudBoardCreateRequest("A", CloudBoardWindow(last = "soon"))) }.status)
        assertEquals(400, Stand.refused { boards.create(folder, CloudBoardCreateRequest("A", CloudBoardWindow(from = 2_000, to = 1_000))) }.status)
        assertEquals(400, Stand.refused { boards.read(folder, CloudBoardReadRequest(emptyList(), CloudBoardWindow(last = "100d"))) }.status)

        val many = List(BoardChecks.MAX_PANELS) { CloudPanelRequest(NotePanelSpec("n$it")) }
        val full = boards.create(folder, CloudBoardCreateRequest("A", panels = many))
        assertEquals(400, Stand.refused { boards.addPanel(folder, full.id, CloudPanelRequest(NotePanelSpec("one more"))) }.status)

        val blank = Stand.refused { boards.create(folder, CloudBoardCreateRequest("B", panels = listOf(CloudPanelRequest(cpu(" "))))) }
        assertEquals("Say which connection the panel reads with.", blank.message)
        assertEquals(listOf(full.id), boards.boards(folder).map { it.id })
    }

    @Test
    fun `a metrics group refused with 400 is read again panel by panel`() = runBlocking {
        // Joined, the three panels ask for 4 signals of the 31 jobs queues: 124 series, past the 60 a chart shows.
        // Alone, the first two ask for 31 series each and read; the third asks for 62 and fails alone.
        fun sqs(vararg signals: String) = MetricsPanelSpec(connection, signals = signals.toList(), resources = listOf("jobs"))
        val read = boards.read(folder, CloudBoardReadRequest(listOf(
            CloudPanelRequest(sqs("sqs.visible")),
            CloudPanelRequest(sqs("sqs.oldest_age")),
            CloudPanelRequest(sqs("sqs.sent", "sqs.received")),
        )))
        val (visible, age, traffic) = read.panels
        assertEquals(listOf(31, 31), listOf(visible, age).map { it.metrics!!.series.size })
        assertEquals(listOf("sqs.oldest_age"), age.metrics!!.series.map { it.signal }.distinct())
        assertTrue(traffic.error!!.startsWith("62 series match"), traffic.error)
    }

    @Test
    fun `boards are refused for any folder but the open one`() = runBlocking {
        val made = boards.create(folder, CloudBoardCreateRequest("Orders"))
        // The same folder, written another way, is the open one.
        assertEquals(made.id, boards.board("$folder/./", made.id).id)

        val elsewhere = Files.createTempDirectory("elsewhere").toString()
        assertEquals(409, Stand.refused { boards.boards(elsewhere) }.status)

        open = Path.of(elsewhere)
        assertEquals(emptyList<Any>(), boards.boards(elsewhere))
        assertEquals(404, Stand.refused { boards.read(elsewhere, made.id) }.status)

        open = null
        assertEquals(409, Stand.refused { boards.boards(folder) }.status)
    }

    /** Delays of a few milliseconds, so the live feed's minute between reads passes at once. */
    @OptIn(InternalCoroutinesApi::class)
    private object Hurried : CoroutineDispatcher(), Delay {
        private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }

        override fun dispatch(context: CoroutineContext, block: Runnable) = Dispatchers.Default.dispatch(context, block)

        override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
            timer.schedule({ continuation.resume(Unit) }, minOf(timeMillis, 10), TimeUnit.MILLISECONDS)
        }
    }
}
