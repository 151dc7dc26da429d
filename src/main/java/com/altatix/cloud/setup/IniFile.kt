package com.altatix.cloud.setup

/**
 * A deliberately small INI reader.
 *
 * Not a full parser on purpose: no nesting, no multi-line values, and no
 * escaping - sections, `key=value`, comments.
 */
class IniFile(val sections: Map<String, Map<String, String>>) {
    /**
     * Read one `key = value` pair, or null if the section or key is absent.
     *
     * Blank counts as absent.
     */
    fun value(section: String, key: String): String? {
        val found = sections[section]?.get(key)
        return if (found.isNullOrBlank()) null else found
    }

    companion object {
        fun parse(text: String): IniFile {
            val sections = LinkedHashMap<String, MutableMap<String, String>>()
            var current = ""
            text.lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") && !it.startsWith(";") }
                .forEach { line ->
                    if (line.startsWith("[") && line.endsWith("]")) {
                        // `[default]`, `[profile dev]`, and `[sso-session x]` all
                        // land here - the section header is whatever is between
                        current = line.substring(1, line.length - 1).trim()
                        return@forEach
                    }
                    val at = line.indexOf('=')
                    if (at <= 0) return@forEach // not a key=value line - skip
                    sections.getOrPut(current) { LinkedHashMap() }[line.substring(0, at).trim()] =
                        line.substring(at + 1).trim()
                }
            return IniFile(sections)
        }
    }
}
