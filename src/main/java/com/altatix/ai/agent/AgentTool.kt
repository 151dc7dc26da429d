package com.altatix.ai.agent

/** A tool an agent offers the model, known by its name. */
interface AgentTool {
    val name: String
}
