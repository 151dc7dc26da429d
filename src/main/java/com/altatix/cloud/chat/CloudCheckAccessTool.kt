/*
 * Exposes a chat-agent tool that checks one connection's read access through CloudManager and
 * reports the result. The call reads the connection id from the JSON arguments, runs cloud.check,
 * and turns a CloudException into a ToolFailure with an optional hint. On success it returns the
 * connection's formatted line plus a short count summary.
 */
package com.altatix.cloud.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import com.altatix.cloud.CloudException
import com.altatix.cloud.CloudManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Probe read access, one cheap call per service and region, with the provider's reasons. */
public class CloudCheckAccessTool(private val cloud: CloudManager) : AiTool {
    override val name: String = "cloud_check_access"
    override val title: String = "Checking what the connection may read"
    override val description: String =
        "Run one cheap read per service and region with a connection, and say what it may read: allowed, denied, not enabled, or failed, with the provider's reason. Reads only; nothing in the cloud changes."
    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("connection", "The connection's id, as cloud_connections gave it.")
            .required("connection")
            .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // A missing connection argument fails before any cloud call, with a hint pointing to the
        // tool that lists ids.
        val id = string(args, "connection") ?: throw ToolFailure("connection is required.", "call cloud_connections for the ids.")
        val checked = try {
            cloud.check(id)
        } catch (e: CloudException) {
            // Only status 401 gets the sign-in renewal hint; any other status passes on the
            // exception message with no hint.
            val hint = if (e.status == 401) "the sign-in needs renewing: propose show_cloud_sign_in." else null
            throw ToolFailure(e.message, hint)
        }
        // Only the exact state "allowed" counts, while every other state still adds to the total;
        // e.g. 3 allowed among 5 entries gives "3 of 5 allowed".
        val allowed = checked.access.count { it.state == "allowed" }
        return ToolResult(CloudTools.line(checked), "$allowed of ${checked.access.size} allowed")
    }
}
