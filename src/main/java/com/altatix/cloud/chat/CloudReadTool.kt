/*
 * Runs one read-only cloud call for the chat agent. It reads the arguments from the JSON, resolves
 * the connection, sends a CloudReadRequest to CloudManager.read and turns the answer into text for
 * the model. A CloudException becomes a ToolFailure with a hint chosen by status. An answer whose
 * JSON exceeds MAX_CHARS is rejected whole, never cut short. The reply names the operation, the
 * region, the next-page token and any hidden fields, so the model can make a follow-up call.
 */
package com.altatix.cloud.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import com.altatix.client.Json
import com.altatix.client.request.cloud.CloudReadRequest
import com.altatix.cloud.CloudException
import com.altatix.cloud.CloudManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** One read-only call with a connection, for what [CloudInventoryTool] does not cover. */
class CloudReadTool(private val cloud: CloudManager) : AiTool {
    override val name = "cloud_read"
    override val batchable = true
    override val title = "Reading from the cloud"
    override val description =
        "Call one read-only operation with a connection, for what cloud_inventory does " +
            "not cover. AWS: an SDK operation as the API names it (service rds, operation " +
            "DescribeDBSnapshots, DescribeDBParameters, DescribeEvents, DescribeDBLogFiles; " +
            "ec2 DescribeSecurityGroups; sqs GetQueueAttributes…) with its parameters by " +
            "their API names; only Describe*, List* and Get* run, and operations that return " +
            "secrets are refused. Google Cloud or Azure: path, the REST address to GET. One " +
            "page; pass next for the following one. Fields that can hold a secret come back hidden."

    /**
     * No property is marked required. AWS calls use service, operation and params, while Google
     * Cloud and Azure calls use path.
     */
    override val parameters =
        JsonObjectSchema
            .builder()
            .addStringProperty("connection", "The connection's id; leave out when there is only one.")
            .addStringProperty(
                "service",
                "AWS: rds, ec2, lambda, ecs, eks, s3, dynamodb, elasticache, sqs, sns, " +
                    "cloudwatch, logs, elb, route53, ecr, iam, kms… (the ids cloud_inventory takes).",
            ).addStringProperty(
                "operation",
                "AWS: the operation, PascalCase as the API names it: DescribeDBInstances.",
            ).addProperty(
                "params",
                JsonObjectSchema
                    .builder()
                    .description("AWS: the operation's parameters by their API names: {\"DBInstanceIdentifier\": \"orders-db\"}.")
                    .build(),
            ).addStringProperty("path", "Google Cloud or Azure: the REST address to GET.")
            .addStringProperty("region", "The region; leave out for the connection's first.")
            .addStringProperty("next", "The next page's token, as the last answer gave it.")
            .build()

    override suspend fun call(
        args: JsonNode,
        context: ToolContext,
    ): ToolResult {
        val connection = CloudReadTools.connection(cloud, args)
        // Anything but a JSON object under "params" becomes an empty map, whether it is missing, a
        // string or an array. The cast is unchecked because convertValue returns a raw Map.
        val params =
            args
                .get("params")
                ?.takeIf { it.isObject }
                ?.let { Json.mapper.convertValue(it, Map::class.java) as Map<String, Any?> }
                ?: emptyMap()
        val answer =
            try {
                cloud.read(
                    CloudReadRequest(
                        connection = connection,
                        region = string(args, "region"),
                        service = string(args, "service"),
                        operation = string(args, "operation"),
                        params = params,
                        next = string(args, "next"),
                        path = string(args, "path"),
                    ),
                )
            } catch (e: CloudException) {
                // Only statuses 401 and 403 get a hint. Any other status passes just the cloud's
                // message with a null hint.
                throw ToolFailure(
                    e.message,
                    when (e.status) {
                        401 -> "the sign-in needs renewing: propose show_cloud_sign_in."
                        403 -> "only reads run; choose a Describe, List or Get operation that does not return a secret."
                        else -> null
                    },
                )
            }
        // The size check counts characters of the serialized JSON. For example, a
        // 150,000-character body is over 120,000, so the call throws and returns nothing of it.
        val body = Json.write(answer.result)
        if (body.length > MAX_CHARS) {
            throw ToolFailure(
                "That answer is ${body.length} characters, more than the $MAX_CHARS one read may carry; none of it was kept.",
                "ask for less: a MaxRecords or MaxResults parameter, a Filters parameter, or one resource by its identifier.",
            )
        }
        val text =
            buildString {
                // The header looks like "DescribeDBInstances in eu-west-1:" followed by a newline.
                // The " in …" part is dropped when the answer has no region.
                append("${answer.operation}${answer.region?.let { " in $it" } ?: ""}:\n").append(body)
                // The token is quoted so the model can pass it back unchanged as the next
                // argument.
                answer.next?.let { append("\n\nMore: call again with next = \"$it\".") }
                if (answer.hidden.isNotEmpty()) {
                    // These are field names only; their values were never placed in body.
                    append("\n\nHidden because they can hold a secret: ${answer.hidden.joinToString()}.")
                }
            }
        // The answer's operation is passed along with the text as the result's second value.
        return ToolResult(text, answer.operation)
    }

    companion object {
        /**
         * A limit in characters of the JSON text, applied to each read, not in bytes.
         */
        const val MAX_CHARS = 120_000
    }
}
