package com.altatix.chatagent

import tools.jackson.databind.JsonNode

/** A call's argument as trimmed text; null when missing, null or blank. */
fun string(args: JsonNode, name: String): String? =
    args.get(name)
        ?.takeIf { it.isValueNode && !it.isNull }
        ?.asString()
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

/** A call's argument as a whole number, also when given as text; null otherwise. */
fun int(args: JsonNode, name: String): Int? {
    val node = args.get(name) ?: return null
    return when {
        // Only whole values that fit an Int pass; 2.5 or 3000000000 give null rather than being
        // cut.
        node.isNumber && node.canConvertToExactIntegral() && node.canConvertToInt() -> node.asInt()
        // Text like " 12 " parses to 12; "12.0" or "twelve" give null.
        node.isString -> node.asString().trim().toIntOrNull()
        else -> null
    }
}
