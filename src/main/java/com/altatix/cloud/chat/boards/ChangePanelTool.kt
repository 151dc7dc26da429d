/*
 * Implements an AI tool that changes one panel of a cloud board. It resolves the folder and board,
 * then reads the panel id and the optional title, view, spec and grid place from the JSON
 * arguments. It sends them as one update request through the board manager and formats the updated
 * board as the result. The board is resolved before the panel id is checked, so a missing id can
 * be answered with that board's panel list.
 */
package com.altatix.cloud.chat.boards

import com.altatix.ai.agent.ToolEffect
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.int
import com.altatix.chatagent.string
import com.altatix.client.request.cloud.board.CloudPanelUpdateRequest
import com.altatix.cloud.CloudManager
import com.altatix.cloud.board.BoardManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

class ChangePanelTool(
  private val cloud: CloudManager,
  private val boards: BoardManager,
  private val root: () -> String?,
) : AiTool {
  override val name = "change_cloud_board_panel"
  override val title = "Changing a panel"
  override val description =
    "Change one panel of a board: its title, its view (line, bar, number, table, status), " +
      "its spec (what it reads), or its place (x, y on the 12-column grid, w, h). " +
      "What is left out stays. Panel ids are as cloud_board_read or the last board tool gave them."
  override val parameters =
    JsonObjectSchema.builder()
      .addStringProperty("board", "The board's id or name; leave out when the folder has one.")
      .addStringProperty("panel", "The panel's id.")
      .addStringProperty("title", "A new title.")
      .addStringProperty("view", "line, bar, number, table or status.")
      .addProperty("spec", JsonObjectSchema.builder().description(BoardTools.SPEC).build())
      .addIntegerProperty("x", "Column, 0 to 11.")
      .addIntegerProperty("y", "Row, from 0.")
      .addIntegerProperty("w", "Columns wide.")
      .addIntegerProperty("h", "Rows high.")
      .required("panel")
      .build()
  /**
   * Marked as an acting tool and not cacheable, since each call changes a board.
   */
  override val effect = ToolEffect.ACT
  override val cacheable = false
  override val kind = "act"

  override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
    val folder = BoardTools.root(root)
    val board = BoardTools.board(boards, folder, args)
    // With no panel id the call fails with each panel listed as its id in backticks and its title,
    // comma-separated, for example `p1` Sales, `p2` Errors.
    val panel =
      string(args, "panel")
        ?: throw ToolFailure(
          "Say which panel: " +
            board.panels.joinToString { "`${it.id}` ${it.title}" } +
            "."
        )
    // A spec that is absent or not a JSON object becomes null rather than failing; an object is
    // converted by BoardTools.spec using the cloud manager.
    val spec = args.get("spec")?.takeIf { it.isObject }?.let { BoardTools.spec(cloud, it) }

    val changed =
      BoardTools.refused {
        boards.updatePanel(
          folder,
          board.id,
          panel,
          CloudPanelUpdateRequest(
            title = string(args, "title"),
            view = string(args, "view"),
            spec = spec,
            x = int(args, "x"),
            y = int(args, "y"),
            w = int(args, "w"),
            h = int(args, "h"),
          ),
        )
      }

    return ToolResult(
      BoardTools.result("Changed", changed, BoardTools.names(cloud), emptyList(), emptyList()),
      "changed a panel",
    )
  }
}
