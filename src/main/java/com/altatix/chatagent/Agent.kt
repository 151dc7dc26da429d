package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.session.SessionSkill
import com.altatix.client.request.ChatContextRequest

/** An agent the chat host runs: its tools, its guidance and the skills a question starts. */
interface Agent {
    val id: String
    val tools: ToolRegistry
    val instructions: String
    val skills: List<SessionSkill>

    /** The skills a session starts with when a question calls for none. */
    val startsWith: Set<String>

    /** How many rounds of tool calls one answer may take. */
    val rounds: Int

    /** How the chat shows a call of [tool]: `act` or `read`. */
    fun kind(tool: AgentTool): String

    /** The ids of the skills a question starts. */
    fun starting(question: String, context: ChatContextRequest?): Set<String>

    /** The ids of the skills whose words the question has. */
    fun called(question: String, context: ChatContextRequest?): Set<String> =
        skills.filter { it.matches.containsMatchIn(question) }.map { it.id }.toSet()
}
