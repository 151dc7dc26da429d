package com.altatix.client.request

/** What the chat hands an agent besides the question: what the person pointed at with @. */
data class ChatContextRequest(
    val mentions: List<ChatMentionRequest>? = null,
)

/** One thing the person pointed at; [cloud] when it is a cloud resource. */
data class ChatMentionRequest(
    val cloud: CloudMentionRequest? = null,
)

/** A cloud resource pointed at, with its service, kind and id as the inventory listed it. */
data class CloudMentionRequest(
    val connection: String?,
    val service: String,
    val kind: String,
    val id: String,
)
