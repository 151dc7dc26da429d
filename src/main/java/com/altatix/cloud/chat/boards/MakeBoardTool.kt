/*
 * Exposes board creation to a chat agent as a tool. A call reads the board name, an optional
 * window and a panel list from the JSON arguments, creates the board through the board manager,
 * and then adds each parsed panel in order. Problems found while reading the panels and refusals
 * from adding them go into one list. That list is written into the result text and decides whether
 * the hint suggests adding panels again.
 */
package com.altatix.cloud.chat.boards

import com.altatix.ai.agent.ToolEffect
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import com.altatix.client.request.cloud.board.CloudBoardCreateRequest
import com.altatix.cloud.CloudException
import com.altatix.cloud.CloudManager
import com.altatix.cloud.board.BoardManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Makes a cloud board for the open folder and adds the asked-for panels to it one by one. A panel
 * the cloud refuses is reported as a problem, and the board keeps the panels that were added.
 */
class MakeBoardTool(
    private val cloud: CloudManager,
    private val boards: BoardManager,
    private val root: () -> String?,
) : AiTool {
    override val name = "make_cloud_board"
    override val title = "Making a board"
    override val effect = ToolEffect.ACT

    override val description = "Make a board for the open folder: a named page of panels side by side" +
        " over one window, kept with the folder in Cloud → Boards." +
        " Panels may come from different connections (accounts, projects, subscriptions), regions and" +
        " clouds. Find the resources first (cloud_connections, cloud_inventory) and name them as they" +
        " are listed. Nothing in any cloud changes."

    /**
     * Only the name is required; when last is absent, the window comes from BoardTools.window
     * given null.
     */
    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("name", "The board's name: `Orders`.")
        .addStringProperty(
            "last",
            "The window every panel follows: 1h, 3h, 6h, 24h, 7d. Default 1h.",
        )
        .addProperty("panels", BoardTools.PANELS)
        .required("name")
        .build()

    override val cacheable = false

    override val kind = "act"

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val folder = BoardTools.root(root)
        val title = string(args, "name") ?: throw ToolFailure("Name the board.")
        val asked = BoardTools.panels(cloud, boards, args.get("panels"))

        // Create the board first, then add each panel; a refused panel is reported instead of
        // failing the whole board.
        var board = BoardTools.refused {
            boards.create(
                folder,
                CloudBoardCreateRequest(
                    name = title,
                    window = BoardTools.window(string(args, "last")),
                ),
            )
        }
        // Starts from the problems found while reading the panel arguments, so those also count
        // toward the hint below.
        val problems = asked.problems.toMutableList()
        asked.panels.forEach { panel ->
            try {
                // Each addPanel result replaces board, so the returned board reflects the last
                // accepted panel. A refused panel leaves the previous value in place.
                board = boards.addPanel(folder, board.id, panel)
            } catch (e: CloudException) {
                // A panel without a title is labelled by BoardTools.source of its spec, followed
                // by the cloud's message.
                problems.add("${panel.title ?: BoardTools.source(panel.spec, emptyMap())}: ${e.message}")
            }
        }
        val names = BoardTools.names(cloud)
        val notice = "made ${board.name}"
        // With no problems the hint is "put it in the chat with show_cloud_board.". Any problem,
        // from reading or from adding, appends the add_cloud_board_panels step before the period.
        val next = "put it in the chat with show_cloud_board" +
            (if (problems.isNotEmpty()) ", after fixing what could not be added with add_cloud_board_panels" else "") +
            "."
        return ToolResult(
            content = BoardTools.result("Made", board, names, problems, asked.notes),
            summary = notice,
            hint = next,
        )
    }
}
