package com.altatix.cloud.setup

import com.altatix.client.response.cloud.CloudClueResponse
import com.altatix.client.response.cloud.CloudProfileResponse

/**
 * Order the read-only listing by how well each profile matches this folder.
 *
 * [rank] only sorts the listing it already had, and says why.
 *
 * Match is scored from what the folder's clues substantiate. Pure: profiles,
 * clues, and the shell environment in; records out.
 */
object ProfileRanking {

    // Principal name fragments that mark a read-only role.
    private val READ_ONLY = listOf("readonly", "read-only", "read_only", "reader", "viewer", "view")

    /** The profiles ranked best first, each with its [CloudProfileResponse.match] and
     *  [CloudProfileResponse.reasons] filled in. Stable on ties. */
    fun rank(
        profiles: List<CloudProfileResponse>,
        clues: List<CloudClueResponse>,
        env: Map<String, String>,
    ): List<CloudProfileResponse> =
        profiles.map { score(it, clues, env) }
            .sortedWith(compareByDescending<CloudProfileResponse> { it.match }.thenBy { it.provider }.thenBy { it.label })

    /** Refs of the profiles scoring above zero, the top of each provider. Empty
     *  when no profile substantiates the folder. */
    fun suggested(ranked: List<CloudProfileResponse>): List<String> =
        ranked.filter { it.match > 0 }.groupBy { it.provider }.values.map { it.first().ref }

    private fun score(
        profile: CloudProfileResponse,
        clues: List<CloudClueResponse>,
        env: Map<String, String>,
    ): CloudProfileResponse {
        val mine = clues.filter { it.provider == profile.provider }
        val because = mutableListOf<String>()
        var points = 0

        fun scoreAdd(n: Int, reason: String) {
            points += n
            because += reason
        }

        // Does the profile reach the account/project/subscription the folder names?
        profile.account?.let { account ->
            mine.firstOrNull { it.identifier == account }?.let { c ->
                val what = when (profile.provider) {
                    "gcp" -> "project"
                    "azure" -> "subscription"
                    else -> "account"
                }
                scoreAdd(3, "reaches $what $account that ${c.file}:${c.line} names")
            }
        }

        if (profile.provider == "aws") {
            // Same canonical AWS key, ask whether the folder names it.
            mine.firstOrNull { it.profile == profile.ref }?.let { c ->
                scoreAdd(3, "${c.file}:${c.line} names this profile")
            }
            // The profile selected in the shell environment.
            if (env["AWS_PROFILE"] == profile.ref) scoreAdd(2, "AWS_PROFILE selects it")

            profile.region?.let { region ->
                mine.firstOrNull { it.region == region }?.let {
                    scoreAdd(1, "its region $region is the folder's")
                }
            }
        }

        if (profile.provider == "gcp") {
            profile.region?.let { region ->
                mine.firstOrNull { it.region == region }?.let {
                    scoreAdd(1, "its region $region is the folder's")
                }
            }
        }

        // A live session earns a point.
        if (profile.session == "live") scoreAdd(1, "signed in now")

        // A read-only principal earns a point.
        val isReadOnly = profile.principal?.lowercase()?.let { p ->
            READ_ONLY.any { p.contains(it) }
        } ?: false
        if (isReadOnly) scoreAdd(1, "its role only reads")

        // Session and role alone don't make a match; some folder clue must back it.
        return profile.copy(
            match = if (because.any { !it.startsWith("signed in") && !it.startsWith("its role") }) points else 0,
            because = because,
        )
    }
}
