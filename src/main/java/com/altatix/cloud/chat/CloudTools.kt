package com.altatix.cloud.chat

import com.altatix.chatagent.AiTool
import com.altatix.client.response.cloud.CloudConnectionResponse
import com.altatix.client.response.cloud.CloudProfileResponse
import com.altatix.cloud.CloudManager

/**
 * The cloud tools: reading what the person can sign in as and which
 * connections they have saved, and showing the sign-in and connect cards.
 */
object CloudTools {

    fun all(cloud: CloudManager): List<AiTool> = listOf(
        CloudSignInsTool(cloud),
        CloudConnectionsTool(cloud),
        CloudCheckAccessTool(cloud),
        ShowCloudSignInTool(cloud),
        ShowCloudConnectTool(cloud),
    )

    /** One profile as a line the model can put in front of the person. */
    fun line(p: CloudProfileResponse): String = buildString {
        append("- ${p.provider} `${p.ref}` (${p.label}): ${p.kind}")
        p.account?.let {
            append(", ${if (p.provider == "aws") "account" else if (p.provider == "gcp") "project" else "subscription"} $it")
        }
        p.principal?.let { append(", as $it") }
        p.region?.let { append(", region $it") }
        append(", session ${p.session}")
        p.signIn?.let { append(", renewed by `$it`") }
        if (p.match > 0) append(". Fits this folder (${p.match}): ${p.because.joinToString("; ")}")
    }

    /** One saved connection as a line the model can put in front of the person. */
    fun line(c: CloudConnectionResponse): String = buildString {
        append("- `${c.id}` ${c.name} (${c.provider}, ${c.kind}): acts as ${c.principal ?: "unknown"} in ${c.account ?: "?"}")
        c.accountName?.let { append(" ($it)") }
        if (c.regions.isNotEmpty()) append(", regions ${c.regions.joinToString()}")
        c.root?.let { append(", made for $it") }
        if (c.access.isEmpty()) {
            append(". Access not checked yet.")
        } else {
            val by = c.access.groupBy { it.state }
            append(". Access: ")
            append(by.entries.joinToString("; ") { (state, items) -> "$state ${items.size}" })
            // Every state but "allowed" also lists its items.
            for ((state, items) in by.filterKeys { it != "allowed" })
                append("\n  $state: " + items.joinToString { a ->
                    "${a.label}${a.region?.let { " in $it" } ?: ""}${a.detail?.let { " ($it)" } ?: ""}"
                })
        }
    }
}
