package com.altatix.ai.session

/**
 * A part of an agent's guidance: what it is for, how to go about it, its tools, and the words
 * in a question that call for it.
 */
data class SessionSkill(
    val id: String,
    val summary: String,
    val guidance: String,
    val tools: List<String>,
    val matches: Regex,
)
