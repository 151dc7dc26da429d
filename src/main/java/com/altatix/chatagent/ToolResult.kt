package com.altatix.chatagent

import com.altatix.client.response.WidgetResponse

/**
 * What a tool call gives back: [content] for the model, a short [summary] for the chat, a card to
 * show, and a [hint] of what the model does next.
 */
data class ToolResult(
    val content: String,
    val summary: String,
    val widget: WidgetResponse? = null,
    val hint: String? = null,
)
