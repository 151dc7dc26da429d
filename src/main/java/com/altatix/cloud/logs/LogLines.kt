package com.altatix.cloud.logs

import com.altatix.client.response.cloud.CloudLogLineResponse
import com.altatix.client.response.cloud.CloudLogShapeResponse
import com.altatix.cloud.provider.Redaction

/**
 * What every log reader does to a line: cleans its text, tells its level, and sums the lines up
 * by level and by shape (the line with its numbers and ids replaced).
 */
object LogLines {
    /** The levels, worst first; a line that names none is `unknown`. */
    private val ORDER = listOf("error", "warn", "info", "debug", "unknown")

    private const val SHAPE = 200

    /** [text] without terminal colour codes, its tokens masked. */
    fun clean(text: String): String = Redaction.mask(text.replace(ANSI, ""))

    /**
     * The level of a line: the cloud's own [severity] when it gives one, else a `level=` field or a
     * capitalised level word (`ERROR`, `WARN`) in the [message], else an exception or a traceback.
     */
    fun level(message: String, severity: String? = null): String {
        severity?.let(::named)?.let { return it }
        val head = message.take(400)
        KEYED.find(head)?.let { named(it.groupValues[1]) }?.let { return it }
        WORD.find(head)?.let { named(it.groupValues[1]) }?.let { return it }
        return if (FAILED.containsMatchIn(head)) "error" else "unknown"
    }

    /** How many lines of each level, worst first. */
    fun levels(lines: List<CloudLogLineResponse>): Map<String, Double> {
        val counts = lines.groupingBy { it.level }.eachCount()
        return counts.keys.sortedBy { ORDER.indexOf(it).let { i -> if (i < 0) ORDER.size else i } }
            .associateWith { counts.getValue(it).toDouble() }
    }

    /** The lines grouped by shape and level, most first; ties keep the order first seen. */
    fun shapes(lines: List<CloudLogLineResponse>): List<CloudLogShapeResponse> =
        lines.groupingBy { shape(it.message) to it.level }.eachCount()
            .entries.sortedByDescending { it.value }
            .map { (key, count) -> CloudLogShapeResponse(key.first, key.second, count) }

    /** The first line of [message] with its ids, times, addresses and numbers replaced. */
    private fun shape(message: String): String =
        SHAPES.fold(message.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty()) { text, (pattern, mark) ->
            pattern.replace(text, mark)
        }.replace(SPACE, " ").trim().take(SHAPE)

    /** A level word as one of the levels, or null when it is none. */
    private fun named(word: String): String? =
        when (word.lowercase()) {
            "fatal", "panic", "crit", "critical", "emerg", "emergency", "alert", "error", "err", "severe" -> "error"
            "warn", "warning" -> "warn"
            "info", "information", "notice" -> "info"
            "debug", "trace", "verbose", "fine" -> "debug"
            else -> null
        }

    private val ANSI = Regex("\u001B\\[[0-9;?]*[A-Za-z]")
    private val KEYED = Regex("(?i)\"?\\b(?:level|severity|lvl|loglevel)\"?\\s*[:=]\\s*\"?([a-z]+)")
    private val WORD = Regex("\\b(FATAL|PANIC|CRITICAL|CRIT|EMERGENCY|ALERT|ERROR|ERR|SEVERE|WARNING|WARN|INFO|NOTICE|DEBUG|TRACE)\\b")
    private val FAILED = Regex("Traceback \\(most recent call last\\)|\\w*Exception\\b|^panic:")
    private val SPACE = Regex("\\s+")

    /** What a shape replaces, in this order. */
    private val SHAPES: List<Pair<Regex, String>> = listOf(
        Regex("\\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\b") to "<id>",
        Regex("\\b\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}:\\d{2}(?:[.,]\\d+)?(?:Z|[+-]\\d{2}:?\\d{2})?") to "<time>",
        Regex("\\b\\d{1,3}(?:\\.\\d{1,3}){3}(?::\\d+)?\\b") to "<ip>",
        Regex("\\b(?=[0-9a-fA-F]*\\d)[0-9a-fA-F]{8,}\\b") to "<id>",
        Regex("\\b\\d+(?:\\.\\d+)?\\b") to "<n>",
    )
}
