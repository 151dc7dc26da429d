/*
 * Describes one DynamoDB table for a browse call, passing each AWS action name to page before
 * making that call. The table description and its point-in-time recovery status are flattened into
 * one details map, and each secondary index becomes a child resource of type "index" in the call's
 * region.
 */
package com.altatix.cloud.provider.aws.browse

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import software.amazon.awssdk.services.dynamodb.DynamoDbClient
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement

/** The table's config plus its global and local indexes. */
internal object DynamoBrowse {

    fun browse(client: DynamoDbClient, call: BrowseCall, page: (String) -> Unit): BrowseResult {
        // The name is preferred, and the id is used only when the name is null; both calls below
        // use this value as the table name.
        val name = call.name ?: call.id
        page("dynamodb:DescribeTable")
        val t = client.describeTable { it.tableName(name) }.table()

        // PITR is a separate call; failing it must not fail the browse.
        page("dynamodb:DescribeContinuousBackups")
        // Any exception is caught, so pitr is null either on failure or when the response carries
        // no recovery description.
        val pitr = runCatching {
            client.describeContinuousBackups { it.tableName(name) }
                .continuousBackupsDescription()
                ?.pointInTimeRecoveryDescription()
                ?.pointInTimeRecoveryStatusAsString()
        }.getOrNull()

        // Billing defaults to "PROVISIONED" when no summary is present; capacity is null unless
        // read units exceed 0, so 5 and 10 gives "5 read, 10 write"; stream is set only when
        // enabled.
        val details = Facts.of(
            "status" to t.tableStatusAsString(),
            "keys" to t.keySchema().keys(),
            "items" to t.itemCount(),
            "size" to Facts.bytes(t.tableSizeBytes()),
            "billing" to (t.billingModeSummary()?.billingModeAsString() ?: "PROVISIONED"),
            "capacity" to t.provisionedThroughput()
                ?.takeIf { (it.readCapacityUnits() ?: 0) > 0 }
                ?.let { "${it.readCapacityUnits()} read, ${it.writeCapacityUnits()} write" },
            "pointInTimeRecovery" to pitr,
            "stream" to t.streamSpecification()?.takeIf { it.streamEnabled() == true }?.streamViewTypeAsString(),
            "deletionProtection" to t.deletionProtectionEnabled(),
            "encryption" to t.sseDescription()?.sseTypeAsString(),
            "created" to t.creationDateTime()
        )

        // The ARN serves as the id, falling back to the index name when the ARN is null.
        val global = t.globalSecondaryIndexes().map { i ->
            CloudResourceResponse(i.indexArn() ?: i.indexName(), i.indexName(), "index", call.region,
                i.indexStatusAsString(),
                Facts.of("keys" to i.keySchema().keys(), "items" to i.itemCount(),
                    "size" to Facts.bytes(i.indexSizeBytes()), "scope" to "global"))
        }
        // Local indexes get a null status here, unlike global ones.
        val local = t.localSecondaryIndexes().map { i ->
            CloudResourceResponse(i.indexArn() ?: i.indexName(), i.indexName(), "index", call.region,
                null,
                Facts.of("keys" to i.keySchema().keys(), "items" to i.itemCount(),
                    "size" to Facts.bytes(i.indexSizeBytes()), "scope" to "local"))
        }
        // Global indexes come first, followed by local ones.
        return BrowseResult(details, global + local)
    }

    /**
     * Joins with ", ", e.g. "pk (hash), sk (range)".
     */
    private fun List<KeySchemaElement>.keys(): String =
        joinToString { "${it.attributeName()} (${it.keyTypeAsString().lowercase()})" }
}
