/*
 * Turns a board read into plain text for a chat agent. call resolves the folder and board, then
 * reads every panel over the "last" argument or the board's own window. It matches each of the
 * board's panels to its read result by panel id and renders one block per panel through panel. The
 * closing line counts notices across all read results.
 */
package com.altatix.cloud.chat.boards

import com.altatix.ai.agent.ToolEffect
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import com.altatix.client.request.cloud.board.CloudBoardWindow
import com.altatix.client.request.cloud.board.NotePanelSpec
import com.altatix.client.response.cloud.board.CloudPanelReadResponse
import com.altatix.client.response.cloud.board.CloudPanelResponse
import com.altatix.cloud.CloudManager
import com.altatix.cloud.board.BoardManager
import com.altatix.cloud.metrics.Summaries
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Reads a whole board: every panel over its window, as summary lines and log shapes,
 * never the points.
 */
class ReadBoardTool(
    private val cloud: CloudManager,
    private val boards: BoardManager,
    private val root: () -> String,
) : AiTool {

    override val name = "cloud_board_read"
    override val title = "Reading a board"
    override val description =
        "Read every panel of a board over its window (or last): per panel a summary line " +
            "per series (level, peak, change against the day before), logs as counts and " +
            "shapes, a breakdown's parts, and the notices the numbers raise (spike, new " +
            "errors, keeps growing, near a limit, went quiet). Never the points."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("board", "The board's id or name; leave out when the folder has one.")
        .addStringProperty("last", "Read over this instead of the board's window: 1h, 6h, 24h, 7d.")
        .build()

    override val effect = ToolEffect.STATEFUL_READ
    override val cacheable = false

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val folder = BoardTools.root(root)
        val board = BoardTools.board(boards, folder, args)
        val read = BoardTools.refused {
            // A missing "last" passes a null window, so the board's own window applies; the header
            // line falls back to BoardTools.window the same way.
            boards.read(folder, board.id, string(args, "last")?.let(::CloudBoardWindow))
        }
        val names = BoardTools.names(cloud)
        // Panels are keyed by id while the board's panel list drives the output order, so a board
        // panel with no read result gets null and takes the fallback branch in panel.
        val answers = read.panels.associateBy { it.id }
        val text = buildString {
            append(
                "Board `${board.id}` ${board.name}, read over ${string(args, "last") ?: BoardTools.window(board)} " +
                    "at one point per ${read.period / 60} min:\n",
            )
            board.panels.forEach { append(panel(it, answers[it.id], names)) }
            // The count covers every panel in the read result, whether or not the board's list
            // shows it.
            val notices = read.panels.sumOf { it.notices.size }
            // One notice prints "1 notice in all."; three print "3 notices in all."
            append(if (notices == 0) "Nothing noticed." else "$notices notice" + (if (notices == 1) "" else "s") + " in all.")
        }
        return ToolResult(
            content = text,
            summary = "${board.panels.size} panels read",
            hint = "answer from these lines in a sentence or two; show_cloud_board puts the board in the chat.",
        )
    }

    private fun panel(
        panel: CloudPanelResponse,
        read: CloudPanelReadResponse?,
        names: Map<String, String>,
    ): String = buildString {
        append("- `${panel.id}` ${panel.title} (${BoardTools.source(panel.spec, names)})")
        // Only the first non-null case applies, in this order: error, metrics, logs, breakdown,
        // browse. A null read fails every case and reaches the else branch.
        when {
            read?.error != null -> append(": could not read: ${read.error}\n")
            read?.metrics != null -> {
                append(":\n")
                // The non-null assertion is needed because the metrics property is not smart-cast
                // after the null check above.
                val metrics = read.metrics!!
                metrics.series.forEach { series ->
                    append("  - ${series.summary}")
                    append(series.region?.let { " [$it]" } ?: "")
                    append('\n')
                }
                if (metrics.series.isEmpty()) append("  - no series\n")
                metrics.missing.forEach { append("  - no line for: $it\n") }
            }
            read?.logs != null -> {
                val logs = read.logs!!
                append(": ${logs.lines.size} lines")
                if (logs.levels.isNotEmpty()) {
                    // Level counts print as whole numbers, for example "ERROR 3, WARN 12".
                    append(" (${logs.levels.entries.joinToString { "${it.key} ${it.value.toInt()}" }})")
                }
                append('\n')
                logs.shapes.take(SHAPES).forEach {
                    append("  - ×${it.count} [${it.level}] ${it.shape}\n")
                }
                // With 14 shapes, the first 10 get their own lines. The other 4 collapse into one
                // line that carries their summed counts.
                val rest = logs.shapes.drop(SHAPES)
                if (rest.isNotEmpty()) {
                    append("  - and ${rest.size} more shapes covering ${rest.sumOf { it.count }} lines; show_cloud_logs reads them all.\n")
                }
            }
            read?.breakdown != null -> {
                val b = read.breakdown!!
                append(": ${Summaries.num(b.total)} ${b.unit}\n")
                b.slices.forEach { append("  - ${it.label}: ${Summaries.num(it.value)}\n") }
            }
            read?.browse != null -> {
                val b = read.browse!!
                append(": ${b.name}, ${b.entries.size} inside\n")
                b.details.forEach { (k, v) -> append("  - $k: $v\n") }
            }
            else -> when (val spec = panel.spec) {
                is NotePanelSpec -> append(": \"${spec.text}\"\n")
                else -> append(": drawn in the page from its own source\n")
            }
        }
        // Notices follow every branch, including a failed read, and underscores in the kind become
        // spaces.
        read?.notices.orEmpty().forEach {
            append("  - noticed ${it.kind.replace('_', ' ')} (${it.confidence}): ${it.why}\n")
        }
    }

    private companion object {
        /**
         * Caps how many log shapes a logs panel lists one by one.
         */
        const val SHAPES = 10
    }
}
