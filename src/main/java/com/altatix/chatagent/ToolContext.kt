package com.altatix.chatagent

import java.util.UUID

/** What the chat host hands a tool call: the call's id. */
data class ToolContext(
    val callId: String = UUID.randomUUID().toString(),
)
