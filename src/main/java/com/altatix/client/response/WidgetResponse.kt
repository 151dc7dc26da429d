package com.altatix.client.response

/** A card a tool puts in the chat: its [kind] says how the chat draws [data]. */
data class WidgetResponse(
    val widgetId: String,
    val kind: String,
    val title: String,
    val data: Map<String, Any?>,
)
