/*
 * Exposes a chat tool that turns the model's arguments into one CloudBrowseRequest, runs it
 * through CloudManager.browse, and renders the answer as plain text. Paging works at two levels:
 * the page argument slices, [PAGE] entries at a time, what a single browse call returned, while
 * the next token is passed back to the cloud to fetch entries past that answer. A CloudException
 * becomes a ToolFailure, so the caller sees the cloud's message rather than a crash.
 */
package com.altatix.cloud.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.int
import com.altatix.chatagent.string
import com.altatix.client.request.cloud.CloudBrowseRequest
import com.altatix.cloud.CloudException
import com.altatix.cloud.CloudManager

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import kotlin.math.max

import tools.jackson.databind.JsonNode

/**
 * Opens one AWS resource to what is inside it and describes the answer, its
 * entries paged [PAGE] at a time.
 */
class CloudBrowseTool(private val cloud: CloudManager) : AiTool {
    override val name = "cloud_browse"
    override val batchable = true
    override val title = "Opening a cloud resource"
    override val description =
        "Open one AWS resource to what is inside it, as the Explorer does: an S3 bucket's settings " +
            "(region, versioning, encryption, public access) and its folders and objects (path, a prefix, " +
            "opens a folder); an ECS cluster's services, or a service's tasks (running and recently stopped, " +
            "with why) and events; an EKS cluster's node groups and add-ons; an RDS instance or cluster's " +
            "settings, snapshots and last week's events; an ElastiCache cluster's nodes or a replication " +
            "group's members; an SQS queue's message counts and dead-letter queue; a load balancer's target " +
            "groups and their targets' health; a VPC's subnets, NAT gateways and security groups; an EC2 " +
            "instance's status checks and volumes; a Lambda function's triggers; a DynamoDB table's keys, " +
            "size, backups and indexes; a log group's streams; a hosted zone's records; an ECR repository's " +
            "images. Give the resource as cloud_inventory listed it (marked [opens]). Objects are described, " +
            "never read; secrets are never shown."
    /**
     * Only service, kind and id are required; every other property is read with string(...) and
     * reaches the request as null when left out.
     */
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("connection", "The connection's id; leave out when there is only one.")
        .addStringProperty(
            "service",
            "The service's id: s3, ecs, eks, rds, elasticache, sqs, elb, ec2, lambda, dynamodb, logs, route53, ecr.",
        )
        .addStringProperty(
            "kind",
            "The resource's kind as listed: bucket, folder, ECS cluster, ECS service, EKS cluster, DB instance, " +
                "queue, load balancer…",
        )
        .addStringProperty("id", "The resource's id as listed (an ARN, a queue URL, s3://bucket/prefix/ for a folder).")
        .addStringProperty("name", "Its name as listed.")
        .addStringProperty("region", "Its region; leave out for the connection's first.")
        .addStringProperty("parent", "What it was opened from, when listed inside another (an ECS service's cluster ARN).")
        .addStringProperty("path", "S3: the prefix to list, ending in /.")
        .addStringProperty("next", "The next page's token, as the last answer gave it.")
        .addIntegerProperty("page", "Which page of $PAGE entries of this answer, from 1.")
        .required("service", "kind", "id")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val id = CloudReadTools.connection(cloud, args)
        // The required fields fall back to an empty string if missing, while optional fields stay
        // null so the request can tell "not given" apart from a value.
        val service = string(args, "service").orEmpty()
        val kindArg = string(args, "kind").orEmpty()
        val resourceId = string(args, "id").orEmpty()
        val opened =
            try {
                cloud.browse(
                    CloudBrowseRequest(
                        connection = id,
                        service = service,
                        resourceKind = kindArg,
                        resource = resourceId,
                        name = string(args, "name"),
                        region = string(args, "region"),
                        parent = string(args, "parent"),
                        path = string(args, "path"),
                        next = string(args, "next"),
                    ),
                )
            } catch (e: CloudException) {
                // A 401 status adds a hint proposing show_cloud_sign_in; any other status passes
                // the message through with no hint.
                throw ToolFailure(
                    e.message,
                    if (e.status == 401) "the sign-in needs renewing: propose show_cloud_sign_in." else null,
                )
            }
        // Ceiling division by PAGE: 401 entries give (401 + 199) / 200 = 3 pages. With no entries
        // the division yields 0, and max raises it to 1, so coerceIn below always gets a valid
        // range.
        val pages = max(1, (opened.entries.size + PAGE - 1) / PAGE)
        // Out-of-range requests are clamped rather than rejected: with 3 pages, page 9 shows page
        // 3 and page 0 shows page 1.
        val page = (int(args, "page") ?: 1).coerceIn(1, pages)
        val text =
            buildString {
                append("${opened.kind} `${opened.name}`${opened.path?.let { " at $it" }.orEmpty()}")
                append("${opened.region?.let { " in $it" }.orEmpty()}, read with ${opened.calls.joinToString()}:\n")
                for ((k, v) in opened.details) append("- $k: $v\n")
                if (opened.entries.isEmpty()) {
                    append("\nNothing inside.\n")
                } else {
                    // Counts entries per kind and adds an "s" to every count except 1, so 1 object
                    // and 3 folders read as "1 object, 3 folders".
                    val counts =
                        opened.entries.groupingBy { it.kind }.eachCount()
                            .entries.joinToString { (k, n) -> "$n $k${if (n == 1) "" else "s"}" }
                    append("\nInside: $counts")
                    if (pages > 1) append(", page $page of $pages (ask for another with page)")
                    append(":\n")
                    // Page 2 skips the first 200 entries and shows the next 200; the last page may
                    // hold fewer.
                    for (r in opened.entries.drop((page - 1) * PAGE).take(PAGE)) {
                        append("- ${r.kind} `${r.name}`${r.state?.let { " ($it)" }.orEmpty()}")
                        // The id is printed only for entries that open, so the model can pass it
                        // back as id in a follow-up call.
                        if (r.opens) append(" [opens: id `${r.id}`]")
                        if (r.details.isNotEmpty()) append(": ${r.details.entries.joinToString { (k, v) -> "$k $v" }}")
                        append('\n')
                    }
                }
                // The cloud's token is quoted exactly as it was returned, because the next call
                // must send it back unchanged.
                opened.next?.let { append("\nMore past these: call again with next = \"$it\".") }
                opened.note?.let { append("\n$it") }
            }
        // The summary counts every entry of this answer, not only those on the shown page.
        return ToolResult(text, "${opened.entries.size} entries")
    }

    /**
     * PAGE also appears in the page parameter's description, so changing it changes what the model
     * is told as well.
     */
    companion object {
        /** Entries per page of an answer. */
        const val PAGE = 200
    }
}
