/*
 * Builds a plain-text report of what a cloud connection has deployed, for the chat agent to read.
 * The call resolves the connection and reads the inventory for each service and region pair. It
 * turns every resource into one line, then writes a summary per pair and one page of those lines.
 * A CloudException from the read becomes a ToolFailure, with a sign-in hint when its status is
 * 401.
 */
package com.altatix.cloud.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.int
import com.altatix.chatagent.string
import com.altatix.client.response.cloud.CloudInventoryResponse
import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.CloudException
import com.altatix.cloud.CloudManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlin.collections.eachCount
import tools.jackson.databind.JsonNode

/**
 * Read every resource of a service in full: the exact count and the list of names, paged.
 */
class CloudInventoryTool(
    private val cloud: CloudManager,
) : AiTool {
    override val name = "cloud_inventory"
    override val batchable = true
    override val title = "Reading what is deployed"
    override val description =
        "List every resource of a service with a connection, read in full with the cloud's own SDK calls and paging " +
            "(AWS: rds, ec2, lambda, ecs, eks, s3, dynamodb, elasticache, sqs, sns, cloudwatch, logs, elb, apigateway, " +
            "cloudfront, route53, ecr, apprunner, batch, efs, redshift, memorydb, opensearch, kinesis, firehose, glue, " +
            "athena, kafka, mq, eventbridge, sfn, ses, cognito, iam, kms, secretsmanager (names only), ssm (parameter " +
            "names only), acm, waf; Google Cloud and Azure: their services the same way). The count it gives is exact. " +
            "Leave service out for everything. Each resource with its state and a few facts (engine, class, size); never " +
            "a secret. A resource marked [opens] can be opened with cloud_browse. Paged at $PAGE resources."
    override val parameters: JsonObjectSchema =
        JsonObjectSchema
            .builder()
            .addStringProperty("connection", "The connection's id; leave out when there is only one.")
            .addStringProperty(
                "service",
                "The service's id as cloud_connections lists them: rds, ec2, lambda, s3, sqs, run, sql, Microsoft.Sql/servers\u2026 Leave out for all.",
            ).addStringProperty("region", "One region; leave out for every region of the connection.")
            .addIntegerProperty("page", "Which page of $PAGE resources, from 1.")
            .build()

    override suspend fun call(
        args: JsonNode,
        context: ToolContext,
    ): ToolResult {
        val id = CloudReadTools.connection(cloud, args)
        val service = string(args, "service")
        val region = string(args, "region")
        val read =
            try {
                cloud.inventory(id, service, region)
            } catch (e: CloudException) {
                // Only a 401 status carries the sign-in hint; any other status passes the
                // exception message with no hint.
                throw ToolFailure(
                    e.message,
                    if (e.status == 401) "the sign-in needs renewing: propose show_cloud_sign_in." else null,
                )
            }
        // All pairs are flattened first, in read order and then each pair's resource order, so the
        // total and the paging cover every resource and a page can span several pairs.
        val lines = read.flatMap { inv -> inv.resources.map { r -> line(inv, r) } }
        // Ceiling division floored at 1: 401 lines give (401 + 199) / 200 = 3 pages, and 0 lines
        // still give 1, so coerceIn below always has a valid range.
        val pages = maxOf(1, (lines.size + PAGE - 1) / PAGE)
        // A missing page means 1, and out-of-range requests are clamped: page 9 of 3 shows page 3,
        // and page 0 shows page 1.
        val page = (int(args, "page") ?: 1).coerceIn(1, pages)
        val body =
            buildString {
                append("Read ${read.size} service and region pair${if (read.size == 1) "" else "s"} with connection `$id`:\n")
                for (inv in read) {
                    // Counts per kind in first-seen order, with a naive plural: two of kind
                    // "instance" and one "cluster" give "2 instances, 1 cluster".
                    val counts =
                        inv.resources
                            .groupingBy { it.kind }
                            .eachCount()
                            .entries
                            .joinToString { (k, n) -> "$n $k${if (n == 1) "" else "s"}" }
                    val where = inv.region?.let { " in $it" } ?: ""
                    // Only the state "allowed" reports counts and calls; any other state shows the
                    // state and its detail, yet that pair's resources still appear in the lines.
                    val outcome =
                        if (inv.state == "allowed") {
                            "${inv.resources.size}${if (counts.isNotEmpty()) " ($counts)" else ""}; read with ${
                                inv.calls.joinToString().ifEmpty { "no call" }
                            }"
                        } else {
                            "${inv.state}: ${inv.detail}"
                        }
                    append("- ${inv.label}$where: $outcome\n")
                }
                // The resource section is left out when nothing was read, and the page header
                // appears only when there is more than one page.
                if (lines.isNotEmpty()) {
                    append("\nResources")
                    if (pages > 1) {
                        append(", page $page of $pages (${lines.size} in all; ask for another page with page)")
                    }
                    append(":\n")
                    // Page 3 drops the first 400 lines and takes up to 200.
                    for (l in lines.drop((page - 1) * PAGE).take(PAGE)) append("$l\n")
                }
            }
        // The short summary gives the total across all pages, not the size of this page.
        return ToolResult(body, "${lines.size} resources")
    }

    /**
     * The region is added only when it differs from the pair's own region. The [opens] tag carries
     * the service and id that cloud_browse needs.
     */
    private fun line(
        inv: CloudInventoryResponse,
        r: CloudResourceResponse,
    ): String =
        buildString {
            append("- ${inv.label} ${r.kind} `${r.name}`")
            r.state?.let { append(" ($it)") }
            if (r.region != null && r.region != inv.region) append(" in ${r.region}")
            if (r.opens) append(" [opens: service ${inv.service}, id `${r.id}`]")
            if (r.details.isNotEmpty()) append(": ${r.details.entries.joinToString { (k, v) -> "$k $v" }}")
        }

    companion object {
        /**
         * Sets both the page arithmetic and the page size quoted in the description and parameter
         * text.
         */
        const val PAGE = 200
    }
}
