/*
 * Builds a chat-agent tool result for one board. The folder root comes from the supplied function,
 * and the board is looked up in that folder from the call's arguments. A map of connection ids to
 * display names, taken from the cloud manager, supplies both each panel's connectionName and its
 * source text. Each panel becomes a flat map, and these maps are collected with the board's own
 * fields into the card's props. A short text body and a hint tell the agent what the person sees.
 */
package com.altatix.cloud.chat.boards

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.client.request.cloud.board.BreakdownPanelSpec
import com.altatix.client.request.cloud.board.BrowsePanelSpec
import com.altatix.client.request.cloud.board.CloudPanelSpec
import com.altatix.client.request.cloud.board.LogsPanelSpec
import com.altatix.client.request.cloud.board.MetricsPanelSpec
import com.altatix.client.response.WidgetResponse
import com.altatix.cloud.CloudManager
import com.altatix.cloud.board.BoardManager
import com.altatix.cloud.board.DefaultBoardManager

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * Puts one of the folder's boards into the conversation as a `cloud_board` card: it finds the
 * board by id or name, posts it with its panels, and reports the panels in the text so the agent
 * can talk about them.
 */
internal class ShowBoardTool(
    private val cloud: CloudManager,
    private val boards: BoardManager,
    private val root: () -> String,
) : AiTool {
    override val name = "show_cloud_board"

    override val title = "Showing a board"

    override val description = "Put one of the folder's boards in the chat as a card: its panels by " +
        "connection and region, with a button that opens it in Cloud → Boards."

    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("board", "The board's id or name; leave out when the folder has one.")
        .build()

    override val cacheable: Boolean = false

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val folder = BoardTools.root(root)
        val board = BoardTools.board(boards, folder, args)
        val names = BoardTools.names(cloud)
        // Panels keep the board's order, and each map carries the raw connection id beside its
        // display name.
        val panels = board.panels.map { panel ->
            val (connection, region) = where(panel.spec)
            // A connection id missing from names falls back to itself, so "c1" with no entry stays
            // "c1". A panel with no connection keeps null here.
            val connectionName = connection?.let { names[it] ?: it }
            mapOf(
                "id" to panel.id,
                "title" to panel.title,
                "view" to panel.view,
                "kind" to DefaultBoardManager.kind(panel.spec),
                "connection" to connection,
                "connectionName" to connectionName,
                "region" to region,
                "source" to BoardTools.source(panel.spec, names),
            )
        }
        val props = mapOf(
            "id" to board.id,
            "root" to board.root,
            "name" to board.name,
            "window" to BoardTools.window(board),
            "baseline" to board.baseline,
            "panels" to panels,
        )
        // Counts distinct non-null connection ids, so panels sharing one count once and panels
        // whose kind where() does not know add nothing. For example, ids c1, c1 and null give 1.
        val connections = panels.mapNotNull { it["connection"] as String? }.distinct().size
        val body = "The person now sees a card of board ${board.name}: ${board.panels.size} panels " +
            "from $connections connection${if (connections == 1) "" else "s"}, with a button that " +
            "opens it."
        // The content is the text the agent reads, while the widget carries the props under the
        // cloud_board type with the board name alongside.
        return ToolResult(
            content = body,
            summary = board.name,
            widget = WidgetResponse(Widgets.id(context), "cloud_board", board.name, props),
            hint = "say in a sentence what is on it; the card shows the panels.",
        )
    }

    /** Which connection and which region a panel reads, whatever its kind. */
    private fun where(spec: CloudPanelSpec): Pair<String?, String?> = when (spec) {
        is MetricsPanelSpec -> spec.connection to spec.region
        is LogsPanelSpec -> spec.connection to spec.region
        is BreakdownPanelSpec -> spec.connection to spec.region
        is BrowsePanelSpec -> spec.connection to spec.region
        else -> null to null
    }
}
