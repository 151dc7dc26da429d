/*
 * Removes one panel from a board as a chat-agent action, leaving every cloud untouched. The call
 * resolves the folder from the root supplier, then the board from the arguments, then the required
 * panel id, and finally removes the panel and reports the changed board together with the cloud
 * names.
 */
package com.altatix.cloud.chat.boards

import com.altatix.ai.agent.ToolEffect
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import com.altatix.cloud.CloudManager
import com.altatix.cloud.board.BoardManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

internal class RemovePanelTool(
    private val cloud: CloudManager,
    private val boards: BoardManager,
    private val root: () -> String?,
) : AiTool {
    override val name = "remove_cloud_board_panel"
    override val title = "Removing a panel"
    override val description = "Take one panel off a board, by its id. Only the board changes; nothing in any cloud does."
    /**
     * Only "panel" is required; "board" may be omitted when the folder holds a single board.
     */
    override val parameters =
        JsonObjectSchema
            .builder()
            .addStringProperty("board", "The board's id or name; leave out when the folder has one.")
            .addStringProperty("panel", "The panel's id.")
            .required("panel")
            .build()
    override val effect = ToolEffect.ACT
    override val cacheable = false
    override val kind = "act"

    override suspend fun call(
        args: JsonNode,
        context: ToolContext,
    ): ToolResult {
        val folder = BoardTools.root(root)
        val board = BoardTools.board(boards, folder, args)
        // The board is resolved before the panel check so a missing panel id can be answered with
        // that board's panels, each shown as backticked id followed by title.
        val panel =
            string(args, "panel")
                ?: throw ToolFailure("Say which panel: ${board.panels.joinToString(", ") { "`${it.id}` ${it.title}" }}.")
        // The removal runs inside BoardTools.refused, and its return value feeds the result text.
        val changed = BoardTools.refused { boards.removePanel(folder, board.id, panel) }
        return ToolResult(
            BoardTools.result("Removed a panel from", changed, BoardTools.names(cloud), emptyList(), emptyList()),
            "removed a panel",
        )
    }
}
