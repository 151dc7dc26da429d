/*
 * Exposes the open folder's boards to the chat agent as a stateful-read tool that takes no
 * arguments. Each call resolves the folder through the root supplier, asks the board manager for
 * its boards and renders them as a Markdown list, or returns a hint toward make_cloud_board when
 * there are none.
 */
package com.altatix.cloud.chat.boards

import com.altatix.ai.agent.ToolEffect
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.cloud.board.BoardManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

class ListBoardsTool(
    private val boards: BoardManager,
    private val root: () -> String,
) : AiTool {

    override val name = "cloud_boards"
    override val title = "Listing the boards"
    override val description = "List the open folder's cloud boards (saved pages of panels over one window, " +
        "from any of its connections): each one's id, name, panel count and window."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder().build()
    override val effect = ToolEffect.STATEFUL_READ
    /**
     * Not cacheable, since the board list can change between calls, for instance after
     * make_cloud_board.
     */
    override val cacheable = false

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val all = BoardTools.refused { boards.boards(BoardTools.root(root)) }
        if (all.isEmpty()) {
            return ToolResult(
                content = "This folder has no board yet.",
                summary = "no board",
                hint = "make one with make_cloud_board when the person asks for one.",
            )
        }
        return ToolResult(
            content = all.joinToString("\n", prefix = "${all.size} board${if (all.size == 1) "" else "s"}:\n") {
                "- `${it.id}` ${it.name}: ${it.panels} panel${if (it.panels == 1) "" else "s"}, window ${it.window.last ?: "custom"}"
            },
            summary = "${all.size} boards",
        )
    }
}
