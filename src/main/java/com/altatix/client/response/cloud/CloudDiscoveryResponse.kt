package com.altatix.client.response.cloud

/** The sign-ins on this machine ranked for the open folder, the folder's clues, and the installed CLIs. */
data class CloudDiscoveryResponse(
    val profiles: List<CloudProfileResponse>,
    val clues: List<CloudClueResponse>,
    /** Refs of the sign-ins that fit the folder best. */
    val suggested: List<String>,
    /** Each cloud CLI and whether it is installed. */
    val tools: Map<String, Boolean>,
)
