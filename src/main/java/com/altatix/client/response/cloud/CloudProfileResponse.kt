package com.altatix.client.response.cloud

/**
 * A sign-in on this machine: who it acts as ([principal]) in which [account] (project, subscription),
 * its [session] (live, expired, none, unknown), the command that renews it, and how well it fits the
 * open folder ([match], [because]).
 */
data class CloudProfileResponse(
    val provider: String,
    val ref: String,
    val label: String,
    val kind: String,
    val account: String?,
    val principal: String?,
    val region: String? = null,
    val session: String,
    /** Where it was found. */
    val source: String?,
    val signIn: String? = null,
    val match: Int = 0,
    val because: List<String> = emptyList(),
)
