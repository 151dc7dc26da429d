package com.altatix.cloud.provider

/**
 * Hides secret values in what the module reads back: a value under a name that holds a secret
 * (a password, a secret, a token, a private key) is replaced by [HIDDEN], and a token that turns
 * up inside any text (a private key block, a JWT, a bearer token, `password=...`) is masked.
 */
object Redaction {
    const val HIDDEN = "‹hidden›"

    /**
     * A copy of [value] (maps, lists, text and plain values) with its secrets hidden. The path of
     * each value hidden or masked (`DBInstances[0].MasterUserPassword`) is added to [hidden].
     */
    fun clean(value: Any?, hidden: MutableList<in String>): Any? = clean(value, "", hidden)

    private fun clean(value: Any?, path: String, hidden: MutableList<in String>): Any? =
        when (value) {
            is Map<*, *> -> {
                // An entry such as {"name": "DB_PASSWORD", "value": "..."}: its name says its value is secret.
                val named = value.entries.any { (key, inner) ->
                    key.toString().lowercase() in ENTRY_NAMES && inner is String && secretName(inner)
                }
                value.entries.associateTo(LinkedHashMap<String, Any?>()) { (key, inner) ->
                    val name = key.toString()
                    val at = if (path.isEmpty()) name else "$path.$name"
                    // A map or a list under a secret name is walked: its own names say what is secret.
                    if ((inner is String || inner is Number) && (secretName(name) || named && name.lowercase() == "value")) {
                        hidden += at
                        name to HIDDEN
                    } else {
                        name to clean(inner, at, hidden)
                    }
                }
            }
            is List<*> -> value.mapIndexed { index, inner -> clean(inner, "$path[$index]", hidden) }
            is String -> mask(value).also { if (it != value) hidden += path.ifEmpty { "value" } }
            else -> value
        }

    /** Whether a field, attribute or key of this name holds a secret (`password`, `client_secret`, `SessionToken`). */
    fun secretName(name: String): Boolean {
        val plain = name.lowercase().filter { it.isLetterOrDigit() }
        if (plain in PAGING || NOT_SECRET.any { plain.endsWith(it) }) return false
        return plain == "token" || plain.endsWith("token") || SECRET.any { plain.contains(it) }
    }

    /** [text] with every token found in it masked; the same string when it holds none. */
    fun mask(text: String): String =
        MASKS.fold(text) { masked, (pattern, keep) ->
            pattern.replace(masked) { match -> (if (keep) match.groupValues[1] else "") + HIDDEN }
        }

    /** Words that make a name a secret's. */
    private val SECRET = listOf(
        "password", "passwd", "passphrase", "secret", "privatekey", "apikey", "accesskey",
        "credential", "connectionstring", "signingkey", "sharedkey", "masterkey", "primarykey",
        "secondarykey", "kubeconfig",
    )

    /** Endings that name something about a secret, not the secret: its id, name, state, age. */
    private val NOT_SECRET = listOf(
        "id", "ids", "arn", "arns", "name", "names", "type", "types", "status", "state", "enabled",
        "lastused", "count", "length", "version", "versions", "stages", "date", "time", "expiry",
        "expiration", "rotation", "ref", "source", "path", "url", "uri", "policy",
    )

    /** Keys that name an entry whose `value` is beside them. */
    private val ENTRY_NAMES = setOf("name", "key")

    /** Page cursors, which are named like tokens and are none. */
    private val PAGING = setOf(
        "nexttoken", "nextpagetoken", "pagetoken", "continuationtoken", "nextcontinuationtoken",
        "paginationtoken", "startingtoken", "clienttoken", "idempotencytoken",
    )

    /** Each pattern, and whether its first group (what names the secret) stays in front of the mask. */
    private val MASKS: List<Pair<Regex, Boolean>> = listOf(
        Regex("-----BEGIN [A-Z ]*PRIVATE KEY-----[\\s\\S]*?(?:-----END [A-Z ]*PRIVATE KEY-----|$)") to false,
        Regex("\\beyJ[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]*") to false,
        Regex("(?i)\\b((?:bearer|basic)\\s+)[A-Za-z0-9._~+/=-]{16,}") to true,
        Regex("(?i)((?<![A-Za-z0-9])(?:password|passwd|pwd|secret|token|api[_-]?key|access[_-]?key|secret[_-]?access[_-]?key|client[_-]?secret|session[_-]?token)\\b[\"']?\\s*[:=]\\s*[\"']?)[^\\s\"',;&})]+") to true,
        Regex("(://[^/\\s:@]+:)[^/\\s@]+(?=@)") to true,
        Regex("\\b(?:gh[pousr]_[A-Za-z0-9]{30,}|xox[abprs]-[A-Za-z0-9-]{10,}|AIza[0-9A-Za-z_-]{35})") to false,
    )
}
