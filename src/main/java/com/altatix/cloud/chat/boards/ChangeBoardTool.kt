/*
 * Handles the chat agent's request to change a board's name, time window or day-before baseline.
 * call resolves the folder through the root supplier and finds the board from the arguments by id
 * or name. It then turns last, from and to into one window and reads baseline. A call with nothing
 * to change fails before any update. Otherwise one update request goes through BoardManager inside
 * BoardTools.refused, and the reply describes the board that the update returned.
 */
package com.altatix.cloud.chat.boards

import com.altatix.ai.agent.ToolEffect
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import com.altatix.client.request.cloud.board.CloudBoardUpdateRequest
import com.altatix.cloud.board.BoardManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Rename a board, the window every panel follows, the baseline lines. */
internal class ChangeBoardTool(
    private val boards: BoardManager,
    private val root: () -> String
) : AiTool {
    override val name = "change_cloud_board"
    override val title = "Changing a board"
    override val description =
        "Rename a board, set the window every panel follows (last 1h, 6h, 24h, 7d, or from and to), or " +
            "turn the day before drawn behind each line on or off."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("board", "The board's id or name; leave out when the folder has one.")
        .addStringProperty("name", "A new name.")
        .addStringProperty("last", "The window: 1h, 3h, 6h, 24h, 7d.")
        .addStringProperty("from", "Or the window's start, ISO: 2026-11-19T22:00:00Z.")
        .addStringProperty("to", "The window's end, ISO; now when left out.")
        .addBooleanProperty("baseline", "Draw the day before behind each line.")
        .build()
    override val effect = ToolEffect.ACT
    override val cacheable = false
    override val kind = "act"

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val folder = BoardTools.root(root)
        val board = BoardTools.board(boards, folder, args)
        // The check below treats a null window as no window change.
        val window = BoardTools.window(
            string(args, "last"), string(args, "from"), string(args, "to")
        )
        // A baseline given as anything other than a JSON boolean, such as the string "true",
        // counts as absent rather than failing.
        val baseline = args.get("baseline")?.takeIf { it.isBoolean }?.asBoolean()
        // A call that gives only the board fails here and never reaches the manager.
        if (string(args, "name") == null && window == null && baseline == null) {
            throw ToolFailure("Say what to change: name, last, from and to, or baseline.")
        }
        val changed = BoardTools.refused {
            boards.update(folder, board.id, CloudBoardUpdateRequest(string(args, "name"), window, baseline))
        }
        // The reply is built from changed rather than from the arguments, so it also shows the
        // fields this call left untouched.
        return ToolResult(
            "Board `${changed.id}` is now ${changed.name}, window ${BoardTools.window(changed)}" +
                (if (changed.baseline) ", the day before drawn behind" else "") + ".",
            "changed ${changed.name}"
        )
    }
}
