/*
 * Resolves which cloud connection a tool call targets and lists the tools that share one
 * CloudManager. An explicit connection argument wins; only when it yields null are the connections
 * fetched.
 */
package com.altatix.cloud.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.string
import com.altatix.client.response.cloud.CloudConnectionResponse
import com.altatix.cloud.CloudManager
import tools.jackson.databind.JsonNode

/** The cloud tools, and the connection they read with. */
object CloudReadTools {
    fun all(cloud: CloudManager): List<AiTool> =
        listOf(CloudInventoryTool(cloud), CloudBrowseTool(cloud), CloudReadTool(cloud))

    /** The connection a call names, or the only one there is; otherwise naming them is asked for. */
    suspend fun connection(
        cloud: CloudManager,
        args: JsonNode,
    ): String =
        string(args, "connection")
            ?: cloud.connections().let { all ->
                when (all.size) {
                    // No connections at all fails with a hint naming show_cloud_connect.
                    0 ->
                        throw ToolFailure(
                            "There is no connection yet.",
                            "propose one with show_cloud_connect.",
                        )
                    // Exactly one connection is used without being named.
                    1 -> all.single().id
                    else ->
                        throw ToolFailure(
                            "Say which connection: ${all.joinToString { describe(it) }}.",
                        )
                }
            }

    /**
     * Each candidate becomes a backticked id, then name, provider and account, joined into the
     * failure message.
     */
    private fun describe(connection: CloudConnectionResponse) =
        "`${connection.id}` ${connection.name} (${connection.provider}, ${connection.account})"
}
