package com.altatix.ai.agent

/** What calling a tool does beyond answering. */
enum class ToolEffect {
    /** Reads only. */
    READ,

    /** Reads something that changes between calls. */
    STATEFUL_READ,

    /** Changes something the person keeps. */
    ACT,
}
