/*
 * Keeps dashboard boards and their panels with the open folder, checks every request, stores it
 * through the repository, and reads panel data through the cloud manager. Each public call first
 * matches the asked folder against the open one, then loads the board and checks that it belongs
 * to that folder. Writes re-read the board to build their answer. A read answers failing panels
 * with their problem and hands the rest to BoardRead. Metrics groups go through the shared read
 * cache, and other panels are read one at a time. Every cloud call takes a permit from a
 * per-connection semaphore.
 */
package com.altatix.cloud.board

import com.altatix.cache.CacheRegistry
import com.altatix.client.Json
import com.altatix.client.request.cloud.CloudBreakdownRequest
import com.altatix.client.request.cloud.CloudBrowseRequest
import com.altatix.client.request.cloud.CloudLogsRequest
import com.altatix.client.request.cloud.board.BreakdownPanelSpec
import com.altatix.client.request.cloud.board.BrowsePanelSpec
import com.altatix.client.request.cloud.board.CloudBoardCreateRequest
import com.altatix.client.request.cloud.board.CloudBoardLayoutRequest
import com.altatix.client.request.cloud.board.CloudBoardReadRequest
import com.altatix.client.request.cloud.board.CloudBoardUpdateRequest
import com.altatix.client.request.cloud.board.CloudBoardWindow
import com.altatix.client.request.cloud.board.CloudPanelRequest
import com.altatix.client.request.cloud.board.CloudPanelSpec
import com.altatix.client.request.cloud.board.CloudPanelUpdateRequest
import com.altatix.client.request.cloud.board.KubePanelSpec
import com.altatix.client.request.cloud.board.LogsPanelSpec
import com.altatix.client.request.cloud.board.MetricsPanelSpec
import com.altatix.client.request.cloud.board.NotePanelSpec
import com.altatix.client.request.cloud.board.ObservePanelSpec
import com.altatix.client.response.cloud.board.CloudBoardReadResponse
import com.altatix.client.response.cloud.board.CloudBoardResponse
import com.altatix.client.response.cloud.board.CloudBoardSummaryResponse
import com.altatix.client.response.cloud.board.CloudBoardTemplateResponse
import com.altatix.client.response.cloud.board.CloudPanelReadResponse
import com.altatix.client.response.cloud.board.CloudPanelResponse
import com.altatix.cloud.CloudException
import com.altatix.cloud.CloudManager
import com.altatix.cloud.DefaultCloudManager
import com.altatix.cloud.metrics.Signals
import com.altatix.cloud.store.BoardRepository
import com.altatix.cloud.store.StoredBoard
import com.altatix.cloud.store.StoredPanel
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Boards and their panels, kept with the open folder and read through the cloud manager. Reads are
 * gated per connection: at most four at once on one connection.
 */
class DefaultBoardManager(
  private val repository: BoardRepository,
  private val cloud: CloudManager,
  /** The open folder; read at each call, not captured at creation. */
  private val currentRoot: () -> Path?,
  /** The board's clock, in epoch milliseconds. */
  private val now: () -> Long = BoardClock,
  scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
  ticker: (() -> Long)? = null,
  private val newId: () -> String = { UUID.randomUUID().toString() },
) : BoardManager {
  /** Cached cloud reads, shared by board reads and the live feed. */
  private val reads = BoardReadCache(scope, ticker)

  // One semaphore per connection id, made on first use with PER_CONNECTION permits and never
  // removed. The gates are shared by every board and the live feed of this manager, so four reads
  // on one connection at once is a limit across all of them.
  private val gates = ConcurrentHashMap<String, Semaphore>()

  /** Registers the board's read cache with the registry. */
  fun registerCaches(registry: CacheRegistry) {
    reads.register(registry)
  }

  override suspend fun boards(root: String): List<CloudBoardSummaryResponse> {
    // The folder check comes first, so a wrong folder fails with 409 before the repository is
    // touched.
    val folder = folder(root)
    return io { repository.boards(folder) }.map { (board, panels) ->
      CloudBoardSummaryResponse(
        board.id,
        board.name,
        panels,
        board.window(),
        board.updatedAt,
      )
    }
  }

  override suspend fun create(
    root: String,
    request: CloudBoardCreateRequest,
  ): CloudBoardResponse {
    val folder = folder(root)
    val name = BoardChecks.name(request.name)
    val created = now()
    // The window is checked against the creation instant, so a relative or bounded window is
    // judged at the time the board is made.
    val window = BoardChecks.kept(request.window, Instant.ofEpochMilli(created))
    // The panel count is checked before the providers are asked for, so an oversized request fails
    // without a cloud call.
    BoardChecks.count(request.panels.size)
    val providers = providers()
    // The board id is made before the panels, so each panel can carry it as its boardId.
    val id = newId()
    // Every spec is checked before anything is kept.
    val panels = request.panels.mapIndexed { at, panel ->
      this.panel(id, panel, providers, created).copy(position = at)
    }
    // With no existing panels, unplaced panels are packed from just below the lowest placed panel
    // in this request, or from row 0 if none is placed.
    val placed = placed(existing = emptyList(), panels)
    val board = StoredBoard(
      id = id,
      root = folder,
      name = name,
      windowLast = window.last,
      windowFrom = window.from,
      windowTo = window.to,
      baseline = request.baseline,
      createdAt = created,
      updatedAt = created,
    )
    io { repository.create(board, placed) }
    // The answer is built from the values just stored rather than re-read, unlike the other
    // writes.
    return response(board, placed)
  }

  override suspend fun board(root: String, id: String): CloudBoardResponse {
    val board = stored(folder(root), id)
    return response(board, io { repository.panels(id) })
  }

  override suspend fun update(
    root: String,
    id: String,
    request: CloudBoardUpdateRequest,
  ): CloudBoardResponse {
    val stored = stored(folder(root), id)
    val updated = now()
    // Only a newly given window is checked; when none is given the stored window is kept as it is.
    val window = request.window?.let { BoardChecks.kept(it, Instant.ofEpochMilli(updated)) } ?: stored.window()
    val name = request.name?.let(BoardChecks::name) ?: stored.name
    io {
      repository.update(
        stored.copy(
          name = name,
          windowLast = window.last,
          windowFrom = window.from,
          windowTo = window.to,
          baseline = request.baseline ?: stored.baseline,
          updatedAt = updated,
        ),
      )
    }
    // Re-reading through board() checks the folder again and returns the panels as stored.
    return board(root, id)
  }

  override suspend fun delete(root: String, id: String): List<CloudBoardSummaryResponse> {
    // Called only for its 404 when the board is missing or belongs to another folder.
    stored(folder(root), id)
    io { repository.delete(id) }
    return boards(root)
  }

  override suspend fun addPanel(
    root: String,
    id: String,
    request: CloudPanelRequest,
  ): CloudBoardResponse {
    stored(folder(root), id)
    val existing = io { repository.panels(id) }
    // Counts the board with the new panel included, so a full board refuses one more.
    BoardChecks.count(existing.size + 1)
    val created = now()
    // The new position is one past the highest position, or 0 on an empty board (-1 + 1). An
    // unplaced panel goes below the lowest existing bottom: one existing panel at y=0 with h=4
    // puts it at row 4.
    val added = placed(
      existing,
      listOf(this.panel(id, request, providers(), created).copy(position = (existing.maxOfOrNull { it.position } ?: -1) + 1)),
    ).single()
    io { repository.addPanel(added, created) }
    return board(root, id)
  }

  override suspend fun updatePanel(
    root: String,
    id: String,
    panel: String,
    request: CloudPanelUpdateRequest,
  ): CloudBoardResponse {
    stored(folder(root), id)
    val stored = io { repository.panels(id) }.firstOrNull { it.id == panel }
      ?: throw CloudException(404, "No panel $panel on this board.")
    // Only a new spec is checked. The stored spec is reused unchecked when none is sent.
    request.spec?.let { BoardChecks.check(it, providers()) }
    val spec = request.spec ?: spec(stored)
    val x = request.x ?: stored.x
    val y = request.y ?: stored.y
    val w = request.w ?: stored.w
    val h = request.h ?: stored.h
    // The place is checked on the merged values, so moving x alone is still checked against the
    // stored w.
    BoardChecks.place(x, y, w, h)
    val updated = stored.copy(
      title = request.title?.let { title ->
        when (val kept = BoardChecks.title(title)) {
          // A null from BoardChecks.title keeps the stored title. An empty string derives a title
          // from the spec, which is the new spec when one was sent.
          null -> stored.title
          "" -> title(spec)
          else -> kept
        }
      } ?: stored.title,
      view = request.view?.let(BoardChecks::view) ?: stored.view,
      specJson = json(spec),
      x = x,
      y = y,
      w = w,
      h = h,
      updatedAt = now(),
    )
    io { repository.updatePanel(updated) }
    return board(root, id)
  }

  override suspend fun removePanel(root: String, id: String, panel: String): CloudBoardResponse {
    stored(folder(root), id)
    val panels = io { repository.panels(id) }
    // Checks that the panel exists first, so a missing panel gets a 404 rather than a silent
    // removal.
    if (panels.none { it.id == panel }) {
      throw CloudException(404, "No panel $panel on this board.")
    }
    io { repository.removePanel(id, panel, now()) }
    return board(root, id)
  }

  override suspend fun layout(
    root: String,
    id: String,
    request: CloudBoardLayoutRequest,
  ): CloudBoardResponse {
    stored(folder(root), id)
    // Only ids are needed here, to refuse a layout that names a panel from another board.
    val known = io { repository.panels(id) }.map(StoredPanel::id).toSet()
    request.panels.forEach { placed ->
      if (placed.id !in known) throw CloudException(400, "No panel ${placed.id} on this board.")
      BoardChecks.place(placed.x, placed.y, placed.w, placed.h)
    }
    io { repository.layout(id, request.panels, now()) }
    return board(root, id)
  }

  // ---- reading --------------------------------------------------------------------------------

  override suspend fun read(
    root: String,
    id: String,
    window: CloudBoardWindow?,
  ): CloudBoardReadResponse {
    val board = stored(folder(root), id)
    val panels = io { repository.panels(id) }.map { it.id to spec(it) }
    // The stored window is used unless the caller passes one for this read only. The baseline
    // always comes from the board.
    return read(id, panels, window ?: board.window(), baseline = board.baseline)
  }

  // An unsaved board read from its own specs.
  override suspend fun read(root: String, request: CloudBoardReadRequest): CloudBoardReadResponse {
    // The result is dropped: the call only enforces that a folder is open and is the one asked.
    folder(root)
    BoardChecks.count(request.panels.size)
    // A missing or blank id becomes "panel-" plus its 1-based index, so a blank third panel is
    // answered as "panel-3".
    val panels = request.panels.mapIndexed { at, candidate ->
      (candidate.id?.takeIf(String::isNotBlank) ?: "panel-${at + 1}") to candidate.spec
    }
    // An unsaved board defaults to the last hour with the baseline on.
    return read(id = null, panels, window = request.window ?: CloudBoardWindow(last = "1h"), baseline = request.baseline ?: true)
  }

  override suspend fun templates(
    connection: String,
    service: String,
    resources: List<String>,
    region: String?,
  ): CloudBoardTemplateResponse {
    val provider =
      providers()[connection] ?: throw CloudException(404, "No connection $connection.")
    // Names are trimmed, emptied names dropped and repeats removed, so [" a", "a", ""] becomes
    // ["a"] before the count checks.
    val names = resources.map(String::trim).filter(String::isNotEmpty).distinct()
    if (names.isEmpty()) throw CloudException(400, "Name the resources the template is for.")
    if (names.size > BoardChecks.MAX_RESOURCES) {
      throw CloudException(
        400,
        "A template is for 20 resources at most; ${names.size} were named.",
      )
    }
    // A blank region counts as none for building the template.
    val location = region?.trim()?.takeIf(String::isNotEmpty)
    val panels =
      BoardTemplates.panels(connection, provider, service.trim(), names, location)
    // No panels means the service has no known signals for this provider, and the message lists
    // the ones there are.
    if (panels.isEmpty()) {
      throw CloudException(
        404,
        "There are no ${DefaultCloudManager.label(provider)} signals for $service. " +
          "Signals: ${Signals.describe(provider)}.",
      )
    }
    // The service name is compared ignoring case, so "SQS" also gets the note.
    val note = if (service.equals("sqs", true)) {
      "Dead-letter queues are not added: open a queue to see its deadLetterQueue and tick it too."
    } else {
      null
    }
    return CloudBoardTemplateResponse(connection, service, region, panels, note)
  }

  // ---- live -----------------------------------------------------------------------------------

  override fun live(root: String, id: String): Flow<CloudBoardReadResponse> {
    // Only the metrics panels are read live. The next read waits the last answer's period, and at
    // least LIVE_MIN_MS.
    return LiveReads.of({ last -> maxOf(LIVE_MIN_MS, (last?.period ?: 0) * 1000L) }) {
      // The board and its panels are loaded again on every tick, so renames, window changes and
      // new metrics panels show on the next read.
      val board = stored(folder(root), id)
      val metrics =
        io { repository.panels(id) }.map { it.id to spec(it) }.filter { it.second is MetricsPanelSpec }
      read(id, metrics, board.window(), board.baseline)
    }
  }

  // ---- the read -------------------------------------------------------------------------------

  // Every panel is answered on its own: a panel that fails its checks gets its problem as its answer.
  private suspend fun read(
    id: String?,
    panels: List<Pair<String, CloudPanelSpec>>,
    window: CloudBoardWindow,
    baseline: Boolean,
  ): CloudBoardReadResponse {
    // One instant fixes the window bounds for the whole read.
    val at = Instant.ofEpochMilli(now())
    val bounds = BoardChecks.window(window, at)
    // Cached reads live one period. With a 60-second period, a repeat read within a minute reuses
    // the cached answer.
    val ttl = Duration.ofSeconds(bounds.period.toLong())

    // The providers are only asked for when a panel needs a connection.
    val providers = if (panels.any { connection(it.second) != null }) providers() else emptyMap()
    // Shared with BoardRead, which runs as a coroutineScope block, so answers may be written from
    // several child coroutines.
    val answers = ConcurrentHashMap<String, CloudPanelReadResponse>()
    // A panel that fails its checks is answered with its problem here and left out of the reads.
    val readable = panels.filter { (panelId, spec) ->
      val problem = BoardChecks.problem(spec, providers)
      if (problem != null) {
        answers[panelId] = CloudPanelReadResponse(
          id = panelId,
          kind = kind(spec),
          error = problem,
          readAt = now(),
        )
      }
      problem == null
    }

    val metrics = readable.mapNotNull { (panelId, spec) ->
      (spec as? MetricsPanelSpec)?.let { panelId to it }
    }
    val specs = metrics.toMap()
    // coroutineScope returns only after every child finishes, so answers is complete before the
    // response is built.
    coroutineScope(BoardRead(metrics, window, baseline, readable, this, specs, ttl, answers))

    return CloudBoardReadResponse(
      board = id,
      from = bounds.from.toEpochMilli(),
      to = bounds.to.toEpochMilli(),
      period = bounds.period,
      panels = panels.mapNotNull { (panelId, _) -> answers[panelId] },
      readAt = now(),
    )
  }

  // The group's joined query is read once, through the cache, and split into its panels' answers.
  internal suspend fun readGroup(
    group: MetricsGroup,
    specs: Map<String, MetricsPanelSpec>,
    window: CloudBoardWindow,
    ttl: Duration,
  ): List<CloudPanelReadResponse> {
    val joined = try {
      // The permit is held across the cache lookup and the cloud call. A cache hit is still gated,
      // but it returns at once.
      gate(group.request.connection).withPermit {
        reads.get(group.request, ttl) { cloud.metrics(group.request) }
      }
    } catch (cause: CancellationException) {
      // Cancellation is rethrown so a cancelled read is not turned into error answers.
      throw cause
    } catch (error: Exception) {
      // A 400 for a group of several panels is handled apart; anything else fails every panel of the group.
      return if (error is CloudException && error.status == 400 && group.panels.size > 1) {
        coroutineScope(PanelByPanel(group, this, specs, window, ttl))
      } else {
        val why = error.message ?: "The metrics could not be read."
        group.panels.map {
          CloudPanelReadResponse(
            id = it,
            kind = METRICS,
            error = why,
            readAt = now(),
          )
        }
      }
    }
    // Each panel takes its own slice of the joined answer, using the group's baseline. specs must
    // hold every panel id of the group, or getValue throws.
    return group.panels.map { panelId ->
      val spec = specs.getValue(panelId)
      val own = MetricsGroups.own(spec, window, group.request.baseline)
      val data = MetricsGroups.answer(spec, joined, own)
      CloudPanelReadResponse(
        id = panelId,
        kind = METRICS,
        metrics = data,
        notices = data.series.flatMap { Notices.of(it, data.from, data.to, data.period) },
        readAt = data.readAt,
      )
    }
  }

  internal suspend fun readOther(
    id: String,
    spec: CloudPanelSpec,
    window: CloudBoardWindow,
  ): CloudPanelReadResponse {
    val kind = kind(spec)
    // Kube, observe and note panels name no connection and get an answer with only their kind and
    // time.
    val connection = connection(spec)
      ?: return CloudPanelReadResponse(id = id, kind = kind, readAt = now())
    return try {
      // Only one of the panel's reads holds a permit, since each panel makes a single call.
      gate(connection).withPermit {
        when (spec) {
          is LogsPanelSpec -> CloudPanelReadResponse(
            id = id,
            kind = kind,
            logs = cloud.logs(
              CloudLogsRequest(
                spec.connection,
                spec.groups,
                spec.text,
                spec.query,
                window.last,
                BoardChecks.from(window),
                BoardChecks.to(window),
                spec.region,
              ),
            ),
            readAt = now(),
          )
          is BreakdownPanelSpec -> CloudPanelReadResponse(
            id = id,
            kind = kind,
            breakdown = cloud.breakdown(
              CloudBreakdownRequest(
                connection = spec.connection,
                of = spec.of,
                by = spec.by,
                service = spec.service,
                region = spec.region,
                logs = spec.logs?.copy(
                  last = window.last,
                  from = BoardChecks.from(window),
                  to = BoardChecks.to(window),
                ),
                metrics = spec.metrics?.copy(
                  last = window.last,
                  from = BoardChecks.from(window),
                  to = BoardChecks.to(window),
                ),
              ),
            ),
            readAt = now(),
          )
          is BrowsePanelSpec -> CloudPanelReadResponse(
            id = id,
            kind = kind,
            browse = cloud.browse(
              CloudBrowseRequest(
                connection = spec.connection,
                service = spec.service,
                resourceKind = spec.resourceKind ?: resourceKind(spec.service, spec.resource),
                resource = spec.resource,
                region = spec.region,
                name = spec.name,
              ),
            ),
            readAt = now(),
          )
          // Other kinds are not read here.
          else ->
            CloudPanelReadResponse(id = id, kind = kind, readAt = now())
        }
      }
    } catch (cause: CancellationException) {
      // Cancellation passes through. Every other failure becomes this panel's error answer.
      throw cause
    } catch (error: Exception) {
      CloudPanelReadResponse(id = id, kind = kind, error = error.message ?: "The panel could not be read.", readAt = now())
    }
  }

  // computeIfAbsent is atomic on a ConcurrentHashMap, so two first reads on one connection share
  // one semaphore.
  private fun gate(connection: String): Semaphore =
    gates.computeIfAbsent(connection) { Semaphore(PER_CONNECTION) }

  // ---- identity and helpers -------------------------------------------------------------------

  /**
   * A board belongs to the open folder: every read and write is asked with a folder, and one that is
   * not the open folder is refused rather than defaulted.
   */
  private fun folder(asked: String): String {
    // With no open folder every board call fails with 409, whatever folder is asked.
    val open = currentRoot() ?: throw CloudException(409, "Open a folder first: boards are kept with a folder.")
    // A string that is not a valid path becomes null and falls through to the refusal below.
    val requested = runCatching { Path.of(asked.trim()) }.getOrNull()
    // Paths are compared normalized, so "/work/app/../app" matches "/work/app". The open folder's
    // own string is returned, so stored roots always take its form.
    if (asked.isNotBlank() && requested != null && requested.normalize() == open.normalize()) {
      return open.toString()
    }
    // A blank folder is named "No folder" in the message, not shown as an empty string.
    val label = if (asked.isBlank()) "No folder" else asked
    throw CloudException(
      409,
      "$label is not the open folder ($open). Boards are read with the folder they were made in.",
    )
  }

  // A board from another folder gets the same 404 as a missing one.
  private suspend fun stored(folder: String, id: String): StoredBoard = io { repository.board(id) }?.takeIf { it.root == folder } ?: throw CloudException(404, "No board $id in this folder.")

  // Each connection's id mapped to its provider.
  private suspend fun providers(): Map<String, String> = cloud.connections().associate { it.id to it.provider }

  /**
   * The title and view are stored with the panel, not derived when it is answered.
   */
  private fun panel(
    board: String,
    request: CloudPanelRequest,
    providers: Map<String, String>,
    created: Long,
  ): StoredPanel {
    // The spec is checked against the providers before anything else is derived from it.
    BoardChecks.check(request.spec, providers)
    // A title that checks down to empty is replaced by one derived from the spec.
    val panelTitle = request.title?.let(BoardChecks::title)?.takeIf(String::isNotEmpty) ?: title(request.spec)
    val panelView = request.view?.let(BoardChecks::view) ?: view(request.spec)
    val w = request.w ?: DEFAULT_W
    // Panels default to 6 columns wide and 4 rows high.
    val h = request.h ?: 4
    val hasPlace = request.x != null && request.y != null
    // A place needs both x and y; without one the panel is stored unplaced and `placed` appends it.
    val x = request.x.takeIf { hasPlace }
    val y = request.y.takeIf { hasPlace }
    // An unplaced panel is checked at (0, 0), so its size is still checked against the grid.
    BoardChecks.place(x ?: 0, y ?: 0, w, h)
    return StoredPanel(
      boardId = board,
      id = newId(),
      position = 0,
      title = panelTitle,
      view = panelView,
      specJson = json(request.spec),
      x = x ?: UNPLACED,
      y = y ?: UNPLACED,
      w = w,
      h = h,
      createdAt = created,
      updatedAt = created,
    )
  }

  /**
   * A panel with a place keeps it. One with none is appended below the placed panels, packed into
   * rows of 12 columns by its own size.
   */
  private fun placed(existing: List<StoredPanel>, added: List<StoredPanel>): List<StoredPanel> {
    // Packing starts below the lowest bottom edge (y + h) of every placed panel, both existing and
    // added. With no placed panels it starts at row 0.
    var row = (existing + added).filter { it.y != UNPLACED }.maxOfOrNull { it.y + it.h } ?: 0
    var x = 0
    var rowHeight = 0
    return added.map { panel ->
      if (panel.x != UNPLACED) return@map panel
      // A panel that would pass column 12 starts a new row below the tallest panel of the current
      // row. Starting at row 4 with panels of sizes 6×4, 6×2 and 12×3 gives (0,4), (6,4) and then
      // (0,8).
      if (x + panel.w > BoardChecks.GRID) {
        row += rowHeight
        x = 0
        rowHeight = 0
      }
      panel.copy(x = x, y = row).also {
        x += panel.w
        rowHeight = maxOf(rowHeight, panel.h)
      }
    }
  }

  private fun response(
    board: StoredBoard,
    panels: List<StoredPanel>,
  ): CloudBoardResponse = CloudBoardResponse(
    id = board.id,
    root = board.root,
    name = board.name,
    window = board.window(),
    baseline = board.baseline,
    panels = panels.sortedWith(PanelOrder()).map {
      CloudPanelResponse(
        id = it.id,
        position = it.position,
        title = it.title,
        view = it.view,
        spec = spec(it),
        x = it.x,
        y = it.y,
        w = it.w,
        h = it.h,
        createdAt = it.createdAt,
        updatedAt = it.updatedAt,
      )
    },
    createdAt = board.createdAt,
    updatedAt = board.updatedAt,
  )

  private fun StoredBoard.window(): CloudBoardWindow = CloudBoardWindow(last = windowLast, from = windowFrom, to = windowTo)

  // Each panel's spec is parsed from its stored JSON every time it is answered or read.
  private fun spec(panel: StoredPanel): CloudPanelSpec = Json.mapper.readValue(panel.specJson, CloudPanelSpec::class.java)

  // The spec is written through the base type, so the stored JSON is in the form spec() reads back
  // as CloudPanelSpec.
  private fun json(spec: CloudPanelSpec): String = Json.mapper.writerFor(CloudPanelSpec::class.java).writeValueAsString(spec)

  /** Runs blocking repository work on the IO dispatcher. */
  private suspend fun <T> io(block: () -> T): T = runInterruptible(Dispatchers.IO, block)

  companion object {
    /** The shortest wait between live reads. */
    const val LIVE_MIN_MS = 60_000L

    /** Reads at once on one connection. */
    const val PER_CONNECTION = 4
    // Marks a missing coordinate. placed() replaces it for newly added panels.
    private const val UNPLACED = -1

    /** Half the 12-column row. */
    private const val DEFAULT_W = 6

    /** The kind of a metrics panel's answer. */
    const val METRICS = "metrics"

    // The when has no else branch, so a new kind of CloudPanelSpec will not compile until it is
    // named here.
    fun kind(spec: CloudPanelSpec): String = when (spec) {
      is MetricsPanelSpec -> "metrics"
      is LogsPanelSpec -> "logs"
      is BreakdownPanelSpec -> "breakdown"
      is BrowsePanelSpec -> "browse"
      is KubePanelSpec -> "kube"
      is ObservePanelSpec -> "observe"
      is NotePanelSpec -> "note"
    }

    /** The view a panel gets when none is asked for. */
    fun view(spec: CloudPanelSpec): String = when (spec) {
      is MetricsPanelSpec, is ObservePanelSpec -> "line"
      is BreakdownPanelSpec -> "bar"
      else -> "table"
    }

    // A metric name wins. Otherwise the signal labels and the resources are joined with " · ",
    // with empty parts dropped. Five resources read as "a, b and 3 more".
    fun title(spec: CloudPanelSpec): String = when (spec) {
      is MetricsPanelSpec -> spec.metric ?: listOf(
        spec.signals.mapNotNull { Signals.find(it)?.label }.distinct().joinToString(),
        if (spec.resources.size <= 3) {
          spec.resources.joinToString()
        } else {
          "${spec.resources.take(2).joinToString()} and ${spec.resources.size - 2} more"
        },
      ).filter(String::isNotEmpty).joinToString(" · ")
      is LogsPanelSpec -> "Logs · ${spec.groups.joinToString().ifEmpty { "every log" }}"
      is BreakdownPanelSpec -> "${spec.service ?: spec.of} by ${
        spec.by ?: when (spec.of) {
          "logs" -> "level"
          "metrics" -> "resource"
          else -> "state"
        }
      }"
      is BrowsePanelSpec -> spec.name ?: spec.resource.substringAfterLast('/')
      is KubePanelSpec -> "${spec.list} · ${spec.namespace ?: spec.context}"
      is ObservePanelSpec -> spec.service ?: spec.capture ?: "Traces"
      is NotePanelSpec -> "Note"
    }

    /**
     * The resource kind a browse request names for a service's resource, when the panel does not say.
     */
    fun resourceKind(service: String, resource: String): String = when (service.lowercase()) {
      "lambda" -> "function"
      "s3" -> "bucket"
      "ec2" -> "EC2 instance"
      "ecr" -> "repository"
      "ecs" -> "ECS cluster"
      "eks" -> "EKS cluster"
      "elb" -> "load balancer"
      "rds" -> "DB instance"
      "sqs" -> if (resource.endsWith(".fifo")) "FIFO queue" else "queue"
      "logs" -> "log group"
      "route53" -> "hosted zone"
      "dynamodb" -> "table"
      "elasticache" -> "cache cluster"
      else -> service
    }

    // Only the connected kinds return an id, which decides both the provider lookup in a read and
    // the gate in readOther.
    private fun connection(spec: CloudPanelSpec): String? = when (spec) {
      is MetricsPanelSpec -> spec.connection
      is LogsPanelSpec -> spec.connection
      is BreakdownPanelSpec -> spec.connection
      is BrowsePanelSpec -> spec.connection
      is KubePanelSpec, is ObservePanelSpec, is NotePanelSpec -> null
    }

    /** Builds a board manager on the cloud manager's own database. */
    fun create(
      cloud: DefaultCloudManager,
      currentRoot: () -> Path?,
    ): DefaultBoardManager = DefaultBoardManager(BoardRepository(cloud.repository.db), cloud, currentRoot)
  }
}
