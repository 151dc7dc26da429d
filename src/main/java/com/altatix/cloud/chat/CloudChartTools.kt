package com.altatix.cloud.chat

import tools.jackson.databind.JsonNode

/** Every item of one of a call's array arguments as trimmed text, blanks dropped. */
internal fun list(
    args: JsonNode,
    name: String,
): List<String> =
    (args.get(name)?.takeIf { it.isArray }?.toList().orEmpty())
        .mapNotNull { it.asString()?.trim()?.takeIf(String::isNotBlank) }
