/*
 * Opens one ElastiCache cache cluster or replication group for a browse call and returns its
 * settings plus child entries. browse picks the path from the call's kind. cluster and group each
 * make one describe request and map the answer into CloudResourceResponse rows. Both then append
 * the source's events from the last week, newest first. Every AWS request is reported through the
 * page callback with its action name before its result is used.
 */
package com.altatix.cloud.provider.aws.browse

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import com.altatix.cloud.provider.CallFailure
import software.amazon.awssdk.services.elasticache.ElastiCacheClient
import software.amazon.awssdk.services.elasticache.model.CacheCluster
import software.amazon.awssdk.services.elasticache.model.SourceType

/**
 * Opens an ElastiCache cache cluster or replication group, showing its settings,
 * its nodes or member clusters, and its recent events.
 */
internal object ElastiCacheBrowse {

    /** A week, in minutes. */
    private const val WEEK = 7 * 24 * 60

    /**
     * The page callback is invoked once per describe request and once per fetched page of events,
     * so a caller can count or label each API call. Any kind other than the two handled strings
     * ends in a CallFailure with status 400.
     */
    fun browse(client: ElastiCacheClient, call: BrowseCall, page: (String) -> Unit): BrowseResult {
        // The lookup name falls back in order: the call's explicit name, then Facts.tail of the
        // id, then the id itself.
        val name = call.name ?: Facts.tail(call.id) ?: call.id
        return when (call.kind) {
            "cache cluster" -> cluster(client, name, call.region, page)
            "replication group" -> group(client, name, call.region, page)
            else -> throw CallFailure(400, "An ElastiCache ${call.kind} does not open.")
        }
    }

    /** A single cluster, with its nodes as children. */
    private fun cluster(client: ElastiCacheClient, name: String, region: String?, page: (String) -> Unit): BrowseResult {
        // The label is reported before the request, so a call that throws has still been
        // announced.
        page("elasticache:DescribeCacheClusters")
        // showCacheNodeInfo(true) asks for the per-node list read below. first() throws
        // NoSuchElementException if the response holds no cluster.
        val c = client.describeCacheClusters { it.cacheClusterId(name).showCacheNodeInfo(true) }
            .cacheClusters().first()

        // Each node id joins the cluster and node ids, for example cluster "c1" with node "0001"
        // gives "c1/0001". A node's endpoint becomes "address:port", and a node without one yields
        // null.
        val nodes = c.cacheNodes().map { n ->
            CloudResourceResponse(
                id = "${c.cacheClusterId()}/${n.cacheNodeId()}",
                name = "${c.cacheClusterId()} node ${n.cacheNodeId()}",
                kind = "cache node",
                region = region,
                state = n.cacheNodeStatus(),
                details = Facts.of(
                    "endpoint" to n.endpoint()?.let { "${it.address()}:${it.port()}" },
                    "zone" to n.customerAvailabilityZone(),
                    "created" to n.cacheNodeCreateTime(),
                ),
            )
        }
        // Nodes come before events, and the events are the cluster's own over the last 10080
        // minutes (WEEK).
        return BrowseResult(
            details = settings(c),
            entries = nodes + events(client, name, SourceType.CACHE_CLUSTER, region, page),
        )
    }

    /** A replication group — a set of primary/replica clusters behind one endpoint. */
    private fun group(client: ElastiCacheClient, name: String, region: String?, page: (String) -> Unit): BrowseResult {
        // As with clusters, the label precedes the request, and first() below throws when no group
        // matches the name.
        page("elasticache:DescribeReplicationGroups")
        val g = client.describeReplicationGroups { it.replicationGroupId(name) }
            .replicationGroups().first()

        // The endpoint prefers the configuration endpoint and otherwise uses the first shard's
        // primary endpoint. The reader endpoint also comes only from the first shard. shards
        // counts the node groups, so a group with none reports 0 and has null endpoints.
        val details = Facts.of(
            "status" to g.status(),
            "description" to g.description(),
            "nodeType" to g.cacheNodeType(),
            "clusterMode" to g.clusterEnabled(),
            "failover" to g.automaticFailoverAsString(),
            "multiAZ" to g.multiAZAsString(),
            "endpoint" to (g.configurationEndpoint() ?: g.nodeGroups().firstOrNull()?.primaryEndpoint())
                ?.let { "${it.address()}:${it.port()}" },
            "reader" to g.nodeGroups().firstOrNull()?.readerEndpoint()?.let { "${it.address()}:${it.port()}" },
            "shards" to g.nodeGroups().size,
            "encryptedInTransit" to g.transitEncryptionEnabled(),
            "encryptedAtRest" to g.atRestEncryptionEnabled(),
            "snapshots" to g.snapshotRetentionLimit()?.let { "$it days" },
        )

        // Member clusters of every shard, primaries first.
        val members = g.nodeGroups().flatMap { shard ->
            shard.nodeGroupMembers().map { m ->
                CloudResourceResponse(
                    id = m.cacheClusterId(),
                    name = m.cacheClusterId(),
                    kind = "cache cluster",
                    region = region,
                    state = shard.status(),
                    details = Facts.of(
                        "role" to m.currentRole(),
                        "shard" to shard.nodeGroupId(),
                        "zone" to m.preferredAvailabilityZone(),
                        "endpoint" to m.readEndpoint()?.address(),
                    ),
                )
            }
        }.sortedBy { it.details["role"] != "primary" }

        // The members were sorted on whether their role differs from "primary". False orders
        // before true, and Kotlin's sort is stable, so primaries lead while shard order is
        // otherwise kept. The events are the group's events, not those of its member clusters.
        return BrowseResult(
            details = details,
            entries = members + events(client, name, SourceType.REPLICATION_GROUP, region, page),
        )
    }

    /** The settings of a single cluster. */
    private fun settings(c: CacheCluster): Map<String, String> = Facts.of(
        "status" to c.cacheClusterStatus(),
        "engine" to "${c.engine()} ${c.engineVersion()}",
        "nodeType" to c.cacheNodeType(),
        "nodes" to c.numCacheNodes(),
        "replicationGroup" to c.replicationGroupId(),
        "zone" to c.preferredAvailabilityZone(),
        "endpoint" to c.configurationEndpoint()?.let { "${it.address()}:${it.port()}" },
        "encryptedInTransit" to c.transitEncryptionEnabled(),
        "encryptedAtRest" to c.atRestEncryptionEnabled(),
        "snapshots" to c.snapshotRetentionLimit()?.let { "$it days" },
        "maintenance" to c.preferredMaintenanceWindow(),
    )

    /** Events of the last week for the given source, newest first. */
    private fun events(
        client: ElastiCacheClient,
        name: String,
        type: SourceType,
        region: String?,
        page: (String) -> Unit,
    ): List<CloudResourceResponse> =
        client.describeEventsPaginator { it.sourceIdentifier(name).sourceType(type).duration(WEEK) }
            .flatMap { p -> page("elasticache:DescribeEvents"); p.events() }
            .sortedByDescending { it.date() }
            .map { e ->
                CloudResourceResponse(
                    id = "${e.sourceIdentifier()}@${e.date()}",
                    name = e.message(),
                    kind = "event",
                    region = region,
                    state = null,
                    details = Facts.of("at" to e.date()),
                )
            }
}
