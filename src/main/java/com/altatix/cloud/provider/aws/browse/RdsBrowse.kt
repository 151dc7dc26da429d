/*
 * Builds the browse view of one Amazon RDS DB instance or DB cluster through the AWS SDK's
 * RdsClient. browse works out an identifier and sends the call to instance or cluster by kind.
 * Each of those turns the described resource into a fact map, then collects related rows as
 * CloudResourceResponse entries: member instances for clusters, the past week of events from
 * events, and snapshots. Each SDK action is reported through the page callback under its IAM-style
 * action name, so the caller sees which permissions the browse needed.
 */
package com.altatix.cloud.provider.aws.browse

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import com.altatix.cloud.provider.CallFailure
import software.amazon.awssdk.services.rds.RdsClient
import software.amazon.awssdk.services.rds.model.Filter
import software.amazon.awssdk.services.rds.model.SourceType

/** The depth of one RDS instance or cluster: facts, member nodes and recent events. */
object RdsBrowse {

    /** A week, in minutes, of events to list. */
    private const val WEEK = 10_080

    /** Opens an RDS DB instance or DB cluster; any other kind is refused. */
    fun browse(client: RdsClient, call: BrowseCall, page: (String) -> Unit): BrowseResult {
        // Takes call.name first, then whatever Facts.tail derives from call.id, and finally the
        // raw id. Every later RDS request filters on this one value.
        val id = call.name ?: Facts.tail(call.id) ?: call.id

        // The kind must match one of these two strings exactly. Any other kind becomes a
        // CallFailure with status 400 before any AWS request is made.
        return when (call.kind) {
            "DB instance" -> instance(client, id, call.region, page)
            "DB cluster" -> cluster(client, id, call.region, page)
            else -> throw CallFailure(400, "An RDS ${call.kind} does not open.")
        }
    }

    private fun instance(
        client: RdsClient,
        id: String,
        region: String?,
        page: (String) -> Unit,
    ): BrowseResult {
        // The action is reported before the request, so it is recorded even when the request
        // throws.
        page("rds:DescribeDBInstances")
        // first() takes the single match. An empty list would throw NoSuchElementException.
        val dbi =
            client.describeDBInstances { it.dbInstanceIdentifier(id) }
                .dbInstances()
                .first()
        // Values can be null, as with a missing endpoint. Storage with 20 allocated and no storage
        // type renders as "20 GiB " and trims to "20 GiB". Pending changes are kept only when the
        // SDK's text of the model lists at least one field=value pair.
        val details =
            Facts.of(
                "status" to dbi.dbInstanceStatus(),
                "engine" to "${dbi.engine()} ${dbi.engineVersion()}",
                "class" to dbi.dbInstanceClass(),
                "endpoint" to dbi.endpoint()?.let { "${it.address()}:${it.port()}" },
                "storage" to "${dbi.allocatedStorage()} GiB ${dbi.storageType().orEmpty()}".trim(),
                "multiAZ" to dbi.multiAZ(),
                "backups" to "${dbi.backupRetentionPeriod()} days",
                "restorableTo" to dbi.latestRestorableTime(),
                "encrypted" to dbi.storageEncrypted(),
                "deletionProtection" to dbi.deletionProtection(),
                "public" to dbi.publiclyAccessible(),
                "maintenance" to dbi.preferredMaintenanceWindow(),
                "pendingChanges" to dbi.pendingModifiedValues()?.toString()?.takeIf { it.contains("=") },
                "certificate" to dbi.caCertificateIdentifier(),
                "performanceInsights" to dbi.performanceInsightsEnabled(),
            )
        // The paginator fetches pages lazily, so page is called once for each page that flatMap
        // actually pulls. The ARN is used as the row id, with the snapshot identifier as a
        // fallback when it is absent.
        val snapshots =
            client.describeDBSnapshotsPaginator { it.dbInstanceIdentifier(id) }
                .flatMap {
                    page("rds:DescribeDBSnapshots")
                    it.dbSnapshots()
                }.sortedWith(SnapshotNewestFirst()).map { snapshot ->
                    CloudResourceResponse(
                        id = snapshot.dbSnapshotArn() ?: snapshot.dbSnapshotIdentifier(),
                        name = snapshot.dbSnapshotIdentifier(),
                        kind = "snapshot",
                        region = region,
                        state = snapshot.status(),
                        details =
                            Facts.of(
                                "created" to snapshot.snapshotCreateTime(),
                                "type" to snapshot.snapshotType(),
                                "size" to snapshot.allocatedStorage()?.let { "$it GiB" },
                                "encrypted" to snapshot.encrypted(),
                            ),
                    )
                }
        // Entries are ordered with events first and snapshots after them.
        return BrowseResult(details, events(client, id, SourceType.DB_INSTANCE, region, page) + snapshots)
    }

    private fun cluster(
        client: RdsClient,
        id: String,
        region: String?,
        page: (String) -> Unit,
    ): BrowseResult {
        page("rds:DescribeDBClusters")
        val cluster =
            client.describeDBClusters { it.dbClusterIdentifier(id) }
                .dbClusters()
                .first()
        // Holds the identifiers of members flagged as writer. It is used twice: to order members
        // and to label each row's role.
        val writer = cluster.dbClusterMembers().filter { it.isClusterWriter() }.map { it.dbInstanceIdentifier() }.toSet()
        // The serverless fact appears only when a Serverless v2 scaling configuration exists. For
        // example, min 0.5 and max 4.0 give "0.5–4.0 ACU".
        val details =
            Facts.of(
                "status" to cluster.status(),
                "engine" to "${cluster.engine()} ${cluster.engineVersion()}",
                "endpoint" to cluster.endpoint(),
                "reader" to cluster.readerEndpoint(),
                "multiAZ" to cluster.multiAZ(),
                "backups" to "${cluster.backupRetentionPeriod()} days",
                "restorableTo" to cluster.latestRestorableTime(),
                "encrypted" to cluster.storageEncrypted(),
                "deletionProtection" to cluster.deletionProtection(),
                "serverless" to cluster.serverlessV2ScalingConfiguration()?.let { "${it.minCapacity()}–${it.maxCapacity()} ACU" },
            )
        // Reported once, before pagination starts. The snapshot and event lookups instead report
        // once per fetched page.
        page("rds:DescribeDBInstances")
        val members =
            client
                .describeDBInstancesPaginator {
                    // Members are fetched with the db-cluster-id filter rather than read from
                    // dbClusterMembers. This returns each member's full record, with status, class
                    // and zone.
                    it.filters(Filter.builder().name("db-cluster-id").values(id).build())
                }
                .flatMap { it.dbInstances() }
                .sortedWith(WriterFirst(writer))
                .map { instance ->
                    CloudResourceResponse(
                        id = instance.dbInstanceArn() ?: instance.dbInstanceIdentifier(),
                        name = instance.dbInstanceIdentifier(),
                        kind = "DB instance",
                        region = region,
                        state = instance.dbInstanceStatus(),
                        details =
                            Facts.of(
                                "role" to if (writer.contains(instance.dbInstanceIdentifier())) "writer" else "reader",
                                "class" to instance.dbInstanceClass(),
                                "zone" to instance.availabilityZone(),
                            ),
                    )
                }
        // Uses the same lazy per-page reporting as instance snapshots. Cluster snapshots carry no
        // encrypted fact.
        val snapshots =
            client.describeDBClusterSnapshotsPaginator { it.dbClusterIdentifier(id) }
                .flatMap {
                    page("rds:DescribeDBClusterSnapshots")
                    it.dbClusterSnapshots()
                }.sortedWith(ClusterSnapshotNewestFirst()).map { snapshot ->
                    CloudResourceResponse(
                        id = snapshot.dbClusterSnapshotArn() ?: snapshot.dbClusterSnapshotIdentifier(),
                        name = snapshot.dbClusterSnapshotIdentifier(),
                        kind = "snapshot",
                        region = region,
                        state = snapshot.status(),
                        details =
                            Facts.of(
                                "created" to snapshot.snapshotCreateTime(),
                                "type" to snapshot.snapshotType(),
                                "size" to snapshot.allocatedStorage()?.let { "$it GiB" },
                            ),
                    )
                }
        // Entries are ordered with member instances first, then events, then snapshots.
        return BrowseResult(
            details = details,
            entries = members + events(client, id, SourceType.DB_CLUSTER, region, page) + snapshots,
        )
    }

    /**
     * Each row's id is the source identifier and event date joined by "@", so two events on the
     * same source at the same instant share an id. Categories are joined with ", ", and state is
     * left null.
     */
    private fun events(
        client: RdsClient,
        id: String,
        type: SourceType,
        region: String?,
        page: (String) -> Unit,
    ): List<CloudResourceResponse> {
        return client
            .describeEventsPaginator {
                // sourceType tells RDS whether the identifier names an instance or a cluster. WEEK
                // is 7 × 24 × 60 = 10,080 minutes, so the window covers the last seven days.
                it.sourceIdentifier(id)
                    .sourceType(type)
                    .duration(WEEK)
            }
            .flatMap {
                // Reported once for each page of events that is fetched.
                page("rds:DescribeEvents")
                it.events()
            }
            .sortedWith(EventNewestFirst())
            .map { event ->
                CloudResourceResponse(
                    id = "${event.sourceIdentifier()}@${event.date()}",
                    name = event.message(),
                    kind = "event",
                    region = region,
                    state = null,
                    details = Facts.of("at" to event.date(), "category" to event.eventCategories().joinToString()),
                )
            }
    }
}
