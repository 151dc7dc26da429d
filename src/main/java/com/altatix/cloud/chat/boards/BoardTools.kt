/*
 * Builds the tools a chat agent uses to work with cloud boards, which are kept per open folder,
 * and holds the helpers those tools share. A call's JSON arguments are resolved into a folder
 * root, one board, a connection and panel requests, which come from hand-written specs or are
 * expanded from templates. Panel problems are gathered per item instead of ending the call. The
 * finished board is turned back into text through describe, source, window and result. Every call
 * to BoardManager goes through refused, so cloud errors reach the agent as ToolFailures. SPEC and
 * PANELS describe the argument shapes to the agent.
 */
package com.altatix.cloud.chat.boards

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.int
import com.altatix.chatagent.string
import com.altatix.client.Json
import com.altatix.client.request.cloud.board.BreakdownPanelSpec
import com.altatix.client.request.cloud.board.BrowsePanelSpec
import com.altatix.client.request.cloud.board.CloudBoardWindow
import com.altatix.client.request.cloud.board.CloudPanelRequest
import com.altatix.client.request.cloud.board.CloudPanelSpec
import com.altatix.client.request.cloud.board.KubePanelSpec
import com.altatix.client.request.cloud.board.LogsPanelSpec
import com.altatix.client.request.cloud.board.MetricsPanelSpec
import com.altatix.client.request.cloud.board.NotePanelSpec
import com.altatix.client.request.cloud.board.ObservePanelSpec
import com.altatix.client.response.cloud.board.CloudBoardResponse
import com.altatix.client.response.cloud.board.CloudBoardSummaryResponse
import com.altatix.client.response.cloud.board.CloudBoardTemplateResponse
import com.altatix.cloud.CloudException
import com.altatix.cloud.CloudManager
import com.altatix.cloud.board.BoardManager
import com.altatix.cloud.metrics.Signals
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import java.time.Instant
import java.time.format.DateTimeParseException
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

/** Tools with which the agent lists, reads, makes and changes cloud boards. */
object BoardTools {
    // The spec kinds as the agent is told them.
    val SPEC =
        "A panel's spec is JSON with a kind: {kind:metrics, connection, region?, signals:[ids], resources:[names as the metric's dimension has them]} or one raw metric {kind:metrics, connection, region?, namespace, metric, stat, dimensions}; {kind:logs, connection, region?, groups:[log groups], text?, query?}; {kind:breakdown, connection, region?, of:resources|logs|metrics, by, service?}; {kind:browse, connection, region?, service, resource:id as the inventory gave it, name?}; {kind:kube, context, list:pods|deployments, namespace?}; {kind:note, text}. A panel reads one connection and one region; a board mixes any number of them. " +
            "Signals: ${Signals.describe()}."

    // The `panels` argument: specs, or whole `template`s.
    val PANELS: JsonArraySchema =
        JsonArraySchema
            .builder()
            .description(
                "The panels, in order. Each is either {spec, title?, view?, w?, h?} or " +
                    "{template:{connection?, service, resources:[names], region?}}, which adds " +
                    "one panel per signal of that kind of resource.",
            ).items(
                JsonObjectSchema
                    .builder()
                    .addProperty("spec", JsonObjectSchema.builder().description(SPEC).build())
                    .addProperty(
                        "template",
                        JsonObjectSchema
                            .builder()
                            .description(
                                "A kind of resource's usual panels: service as the Explorer names it (sqs, rds, elb, apigateway, lambda, ecs, elasticache…), resources by name.",
                            ).addStringProperty("connection")
                            .addStringProperty("service")
                            .addProperty("resources", JsonArraySchema.builder().items(JsonStringSchema.builder().build()).build())
                            .addStringProperty("region")
                            .build(),
                    ).addStringProperty("title", "The panel's title; the spec's own when left out.")
                    .addStringProperty("view", "line, bar, number, table or status; the kind's own when left out.")
                    .addIntegerProperty("w", "Columns wide, of 12. Default 6.")
                    .addIntegerProperty("h", "Rows high. Default 4.")
                    .build(),
            ).build()

    /** Kinds whose spec reads a connection, filled in when left out. */
    private val CONNECTED = setOf("metrics", "logs", "breakdown", "browse")

    /**
     * All eight tools share the same managers and root supplier; the listing tool and the
     * board-changing tool are built without the CloudManager.
     */
    fun all(
        cloud: CloudManager,
        boards: BoardManager,
        root: () -> String,
    ): List<AiTool> =
        listOf(
            ListBoardsTool(boards, root),
            ReadBoardTool(cloud, boards, root),
            MakeBoardTool(cloud, boards, root),
            AddPanelsTool(cloud, boards, root),
            ChangePanelTool(cloud, boards, root),
            RemovePanelTool(cloud, boards, root),
            ChangeBoardTool(boards, root),
            ShowBoardTool(cloud, boards, root),
        )

    /** The open folder, required: boards are kept with a folder. */
    fun root(root: () -> String?): String =
        root() ?: throw ToolFailure(
            "No folder is open: boards are kept with a folder.",
            "ask the person to open the folder first.",
        )

    /**
     * The one board an action works on: one asked for by id or name, else the
     * folder's only board.
     */
    suspend fun board(
        boards: BoardManager,
        root: String,
        args: JsonNode,
    ): CloudBoardResponse {
        // The asked value is tried first as an id and then as a name, so one argument serves both.
        val asked = string(args, "board")
        // Only ids and names come back here; the full board is fetched once one is chosen.
        val all = refused { boards.boards(root) }
        val board =
            if (asked != null) {
                // An exact id match wins over any name. Names match without case, so with boards
                // "Prod" and "prod", asking "PROD" fails with "2 boards are named PROD: …" and
                // lists both.
                all.firstOrNull { it.id == asked }
                    ?: all.filter { it.name.equals(asked, ignoreCase = true) }.let { named ->
                        named.singleOrNull() ?: throw ToolFailure(
                            if (named.size > 1) {
                                "${named.size} boards are named $asked: ${named.list()}."
                            } else {
                                "No board $asked in this folder. Its boards: ${all.list().ifEmpty { "none" }}."
                            },
                        )
                    }
            } else {
                // With nothing asked, a single board is taken as meant. An empty folder fails with
                // a hint to make one; several boards fail with their list and no hint.
                all.singleOrNull() ?: throw ToolFailure(
                    if (all.isEmpty()) "This folder has no board yet." else "Say which board: ${all.list()}.",
                    if (all.isEmpty()) "make one with make_cloud_board." else null,
                )
            }
        // The board is fetched again by id to get its panels and window, which the summary list
        // lacks.
        return refused { boards.board(root, board.id) }
    }

    /** Panel requests as the tools state them, and the problems of those not built. */
    suspend fun panels(
        cloud: CloudManager,
        boards: BoardManager,
        args: JsonNode?,
    ): Asked {
        // A null or non-array argument gives no items, so the result has no panels and no
        // problems.
        val items = args?.takeIf { it.isArray }?.toList().orEmpty()
        val made = mutableListOf<CloudPanelRequest>()
        val problems = mutableListOf<String>()
        val notes = mutableListOf<String>()
        // Each item is built on its own: a ToolFailure is recorded and the loop goes on, while any
        // other exception ends the whole call.
        items.forEachIndexed { i, item ->
            try {
                // When an item has both a template and a spec, the template is used and the spec
                // is ignored.
                val template = item.get("template")?.takeIf { it.isObject }
                if (template != null) {
                    // Resource names are trimmed and blank ones dropped; a missing or non-array
                    // list becomes empty.
                    val resources =
                        template
                            .get("resources")
                            ?.takeIf { it.isArray }
                            ?.mapNotNull { node -> node.asString()?.trim()?.takeIf { it.isNotBlank() } }
                            .orEmpty()
                    val service = string(template, "service") ?: throw ToolFailure("a template names its service.")
                    // The template's own connection is used when given, else the only connection,
                    // else this item fails.
                    val answer: CloudBoardTemplateResponse = refused { boards.templates(connection(cloud, template), service, resources, string(template, "region")) }
                    // Template panels come without a place, so the board lays them out.
                    made.addAll(answer.panels.map { it.copy(x = null, y = null) })
                    // Notes are gathered as returned; result drops the repeats.
                    answer.note?.let(notes::add)
                } else {
                    val spec = spec(cloud, item.get("spec"))
                    // Title, view, width and height pass through as given, and missing ones stay
                    // null.
                    made += CloudPanelRequest(spec, title = string(item, "title"), view = string(item, "view"), w = int(item, "w"), h = int(item, "h"))
                }
            } catch (e: ToolFailure) {
                // The position is 1-based, so a third item without a service reads "panel 3: a
                // template names its service."
                problems += "panel ${i + 1}: ${e.message}"
            }
        }
        // Panels keep the request order, and each template's panels stand where that template
        // stood.
        return Asked(made, problems, notes)
    }

    /**
     * The outcome of building panels: the requests that were built, one message per item that
     * failed, and the notes templates sent back.
     */
    data class Asked(
        val panels: List<CloudPanelRequest>,
        val problems: List<String>,
        val notes: List<String>,
    )

    /**
     * A hand-written spec, decoded into a [CloudPanelSpec], so a misshapen one is a
     * refusal. The connection a kind reads from may be left out where there is only one.
     */
    suspend fun spec(
        cloud: CloudManager,
        node: JsonNode?,
    ): CloudPanelSpec {
        /**
         * Without an object spec, the item fails here before any connection is looked up.
         */
        if (node == null || !node.isObject) throw ToolFailure("a panel needs a spec or a template.")
        val kind = string(node, "kind") ?: throw ToolFailure("a spec names its kind: metrics, logs, breakdown, browse, kube or note.")
        /**
         * The cast holds because isObject was checked above. The deep copy lets the connection be
         * filled in without changing the caller's arguments.
         */
        val copy = (node as ObjectNode).deepCopy()
        /**
         * Only kinds in CONNECTED get a filled connection; kube and note specs are decoded as
         * given. With no connection named, the only one is used, and none or several fail the
         * item.
         */
        if (kind in CONNECTED && string(copy, "connection") == null) copy.put("connection", connection(cloud, copy))
        return try {
            // A null result from the mapper throws at the !!, and the catch below turns it into
            // the same refusal as a misshapen spec.
            Json.mapper.treeToValue(copy, CloudPanelSpec::class.java)!!
        } catch (e: Exception) {
            // Only the first line of the decoding error is kept, followed by the full SPEC text so
            // the agent can restate the spec.
            throw ToolFailure("the $kind spec could not be read (${e.message?.lineSequence()?.first()}). $SPEC")
        }
    }

    /** The connection an argument names, or the only one there is. */
    suspend fun connection(
        cloud: CloudManager,
        args: JsonNode,
    ): String {
        // A named connection is returned as given, without checking that it exists.
        string(args, "connection")?.let { return it }
        val all = cloud.connections()
        // With several connections, the failure lists each one as id, name, provider and account
        // so the agent can choose.
        return when (all.size) {
            0 -> throw ToolFailure("There is no connection yet.", "propose one with show_cloud_connect.")
            1 -> all.single().id
            else -> throw ToolFailure("say which connection: ${all.joinToString { "`${it.id}` ${it.name} (${it.provider}, ${it.account})" }}.")
        }
    }

    /**
     * An id with no entry here is shown raw by source.
     */
    suspend fun names(cloud: CloudManager): Map<String, String> = cloud.connections().associate { it.id to it.name }

    /** The board as a person reads it, its panels with what they read. */
    fun describe(
        board: CloudBoardResponse,
        names: Map<String, String>,
    ): String =
        buildString {
            // The plural holds for every count but one, so an empty board reads "0 panels".
            append("Board `${board.id}` ${board.name}: ${board.panels.size} panel${if (board.panels.size == 1) "" else "s"}, ")
            append("window ${window(board)}")
            // Boards with baseline set say that the day before is drawn behind.
            append(if (board.baseline) ", the day before drawn behind.\n" else ".\n")
            for (p in board.panels) {
                // Each panel takes one line with its id, title, view, source, position and size,
                // such as "at 0,0 6×4".
                append("- `${p.id}` ${p.title} (${p.view}; ${source(p.spec, names)}) at ${p.x},${p.y} ${p.w}×${p.h}\n")
            }
        }.trimEnd()

    /**
     * The panel's source as one line of text: its kind, the connection by name, the region, and
     * what it reads. The when has no else, so a new CloudPanelSpec subtype needs a branch here
     * before this compiles.
     */
    fun source(
        spec: CloudPanelSpec,
        names: Map<String, String>,
    ): String {
        // A connection by its name where known, with its region.
        fun on(
            connection: String,
            region: String?,
        ): String = (names[connection] ?: connection) + (region?.let { " $it" } ?: "")

        return when (spec) {
            is MetricsPanelSpec -> {
                // A raw metric is shown when metric is set; otherwise the signals are shown, and
                // an empty resource list reads "every resource".
                val what =
                    if (spec.metric != null) {
                        "${spec.namespace}/${spec.metric} ${spec.stat ?: ""} ${spec.dimensions}".trim()
                    } else {
                        "${spec.signals.joinToString()} of ${spec.resources.joinToString().ifEmpty { "every resource" }}"
                    }
                "metrics with ${on(spec.connection, spec.region)}: $what"
            }

            is LogsPanelSpec ->
                "logs with ${on(spec.connection, spec.region)}: " +
                    "${spec.groups.joinToString()}${spec.text?.let { " matching \"$it\"" } ?: ""}${spec.query?.let { " filter $it" } ?: ""}"

            is BreakdownPanelSpec ->
                "breakdown with ${on(spec.connection, spec.region)}: " +
                    "${spec.of} by ${spec.by ?: "state"}${spec.service?.let { " of $it" } ?: ""}"

            is BrowsePanelSpec -> "browse with ${on(spec.connection, spec.region)}: ${spec.service} ${spec.name ?: spec.resource}"
            is KubePanelSpec -> "kube ${spec.list} in ${spec.context}${spec.namespace?.let { "/$it" } ?: ""}"
            is ObservePanelSpec -> "trace latency${spec.service?.let { " of $it" } ?: ""}"
            is NotePanelSpec -> "note"
        }
    }

    /** The window as a person reads it: a span back, or its edges. */
    fun window(board: CloudBoardResponse): String =
        board.window.last ?: "from ${board.window.from?.let { Instant.ofEpochMilli(it) }} to ${board.window.to?.let { Instant.ofEpochMilli(it) } ?: "now"}"

    /** A window as tools state it: a span back, or its edges as times. */
    fun window(
        last: String?,
        from: String? = null,
        to: String? = null,
    ): CloudBoardWindow? =
        when {
            // A span back takes precedence, so from and to are ignored whenever last is given.
            last != null -> CloudBoardWindow(last = last)
            // Without last or from, no window is returned, even when to alone was given.
            from == null -> null
            else -> CloudBoardWindow(from = windowAt(from), to = to?.let { windowAt(it) })
        }

    /**
     * Turns one edge of the window into epoch milliseconds; to is parsed only when given.
     */
    private fun windowAt(text: String): Long =
        try {
            Instant
                .parse(text)
                .toEpochMilli()
        } catch (e: DateTimeParseException) {
            // Text that Instant.parse rejects is quoted back in the failure with an example of the
            // expected form.
            throw ToolFailure("$text is not an ISO time such as 2026-11-19T22:00:00Z.")
        }

    /** What a board tool hands back: the board as it stands and what was not built in it. */
    fun result(
        done: String,
        board: CloudBoardResponse,
        names: Map<String, String>,
        problems: List<String>,
        notes: List<String>,
    ): String =
        buildString {
            // The verb comes from the caller, so done "Made" starts the result with "Made the
            // board. Board `…`".
            append("$done the board. ").append(describe(board, names))
            if (problems.isNotEmpty()) {
                // Each failed item's message from panels gets its own line under "Not added".
                append("\nNot added:\n").append(problems.joinToString("\n") { "- $it" })
            }
            // Notes are deduplicated, because several templates can return the same note.
            for (it in notes.distinct()) append("\nNote: ").append(it)
        }

    /** Runs [work], turning a [CloudException] into a [ToolFailure]. */
    suspend fun <T> refused(work: suspend () -> T): T =
        try {
            // Only a CloudException is converted; every other exception passes through unchanged.
            work()
        } catch (e: CloudException) {
            // The hint to renew the sign-in is given only for status 401; other statuses give the
            // message with no hint.
            throw ToolFailure(e.message, "the sign-in needs renewing: propose show_cloud_sign_in.".takeIf { e.status == 401 })
        }

    /**
     * Boards are joined with the default ", " separator as "`id` name", the form the failure
     * messages above quote.
     */
    private fun List<CloudBoardSummaryResponse>.list(): String = joinToString { "`${it.id}` ${it.name}" }
}
