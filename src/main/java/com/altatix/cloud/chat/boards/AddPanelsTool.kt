/*
 * Appends panels to a folder's board and reports which ones could not be added. It resolves the
 * folder and the board, then parses the requested panels; parse problems and notes are kept for
 * the final result. Panels are added one at a time, each to the board returned by the previous
 * add. A CloudException on one panel is recorded and that panel is skipped. The call fails
 * outright only when no panel survives parsing.
 */
package com.altatix.cloud.chat.boards

import com.altatix.ai.agent.ToolEffect
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.cloud.CloudException
import com.altatix.cloud.CloudManager
import com.altatix.cloud.board.BoardManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Adds panels to one of the folder's boards. */
internal class AddPanelsTool(
    private val cloud: CloudManager,
    private val boards: BoardManager,
    private val root: () -> String?,
) : AiTool {
    override val name = "add_cloud_board_panels"
    override val title = "Adding to a board"
    override val kind = "act"
    override val effect = ToolEffect.ACT
    override val cacheable = false
    override val description =
        "Add panels to one of the folder's boards, below the ones there: \"add p99 latency of the checkout " +
            "API\", \"add the payments queue from the prod account\". Any connection, region or cloud. " +
            "Nothing in any cloud changes."
    override val parameters =
        JsonObjectSchema
            .builder()
            .addStringProperty("board", "The board's id or name; leave out when the folder has one.")
            .addProperty("panels", BoardTools.PANELS)
            .required("panels")
            .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val folder = BoardTools.root(root)
        // This is a var because each successful addPanel returns the updated board, which replaces
        // it.
        var board = BoardTools.board(boards, folder, args)
        val asked = BoardTools.panels(cloud, boards, args["panels"])
        // The trim drops the trailing space when there are no parse problems, leaving just "No
        // panel to add."
        if (asked.panels.isEmpty()) {
            throw ToolFailure(
                ("No panel to add. ${asked.problems.joinToString("; ")}").trim(),
                "give each panel a spec or a template.",
            )
        }

        // The list is copied so that add failures append after the parse problems.
        val problems = asked.problems.toMutableList()
        for (panel in asked.panels) {
            board =
                try {
                    // Each add uses the id of the latest board, so panels stack in the order they
                    // were asked for.
                    boards.addPanel(folder, board.id, panel)
                } catch (e: CloudException) {
                    // An untitled panel is named by its spec's source in the problem list.
                    val title = panel.title ?: BoardTools.source(panel.spec, emptyMap())
                    problems += "$title: ${e.message}"
                    // The board stays the one from the last successful add.
                    continue
                }
        }
        // The size counts every panel now on the board, not only the new ones; a board with 3
        // panels plus 2 added reports "5 panels".
        return ToolResult(
            BoardTools.result("Added to", board, BoardTools.names(cloud), problems, asked.notes),
            "${board.panels.size} panels",
            hint = "show_cloud_board puts it in the chat.",
        )
    }
}
