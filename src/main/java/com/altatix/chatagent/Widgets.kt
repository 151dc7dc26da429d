package com.altatix.chatagent

/** Cards in the chat. */
object Widgets {
    /** The id of the card a tool call puts in the chat. */
    fun id(context: ToolContext): String = "widget-${context.callId}"
}
