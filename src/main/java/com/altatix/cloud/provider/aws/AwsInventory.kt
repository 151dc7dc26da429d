/*
 * Builds read-only inventories of AWS resources, one function per service, by turning SDK listing
 * responses into CloudResourceResponse rows. Each function drains an SDK v2 paginator with
 * Kotlin's eager flatMap, so every page is fetched, and the page callback fires for each one,
 * before any row is built. ECS and EKS then make further describe calls for the listed items.
 * Services with two resource kinds list them one after the other and put the first kind's rows
 * ahead of the second. Nothing catches exceptions, so a failing call ends the whole function and
 * no partial list is returned. The private helpers choose a display name from tags and drop blank
 * detail values.
 */
package com.altatix.cloud.provider.aws

import com.altatix.client.response.cloud.CloudResourceResponse
import software.amazon.awssdk.services.cloudwatch.CloudWatchClient
import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient
import software.amazon.awssdk.services.dynamodb.DynamoDbClient
import software.amazon.awssdk.services.ec2.Ec2Client
import software.amazon.awssdk.services.ecs.EcsClient
import software.amazon.awssdk.services.eks.EksClient
import software.amazon.awssdk.services.elasticache.ElastiCacheClient
import software.amazon.awssdk.services.lambda.LambdaClient
import software.amazon.awssdk.services.rds.RdsClient
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.sns.SnsClient
import software.amazon.awssdk.services.sqs.SqsClient

/**
 * Read-only listings of AWS resources as [CloudResourceResponse].
 *
 * Each function pages through the service's `Describe*`/`List*` calls for the given client and region,
 * invoking the `page` callback with the API action name once per page or call made.
 *
 * Identifier convention: the **ARN** (or a fallback identifier) is the resource `id`, the human
 * **name** is `name`, and further API-returned data is `metadata`.
 */
internal object AwsInventory {

    /**
     * Lists DB instances and then DB clusters, so the callback first receives every
     * "rds:DescribeDBInstances" page and only then the cluster pages.
     */
    fun rds(client: RdsClient, region: String, page: (String) -> Unit): List<CloudResourceResponse> {
        // The engine detail joins engine and version with a space and skips nulls: a null version
        // leaves just the engine, and if both are null the empty string is dropped by facts.
        // Storage such as 100 with a null storage type becomes "100 GiB " and is trimmed to "100
        // GiB".
        val instances = client.describeDBInstancesPaginator { }.flatMap { page("rds:DescribeDBInstances"); it.dbInstances() }
            .map { db ->
                CloudResourceResponse(
                    id = db.dbInstanceArn() ?: db.dbInstanceIdentifier(),
                    name = db.dbInstanceIdentifier(),
                    kind = "DB instance",
                    region = region,
                    state = db.dbInstanceStatus(),
                    details = facts(
                        "engine" to listOfNotNull(db.engine(), db.engineVersion()).joinToString(" "),
                        "class" to db.dbInstanceClass(),
                        "storage" to db.allocatedStorage()?.let { "$it GiB ${db.storageType().orEmpty()}".trim() },
                        "multiAZ" to db.multiAZ()?.toString(),
                        "cluster" to db.dbClusterIdentifier(),
                        "zone" to db.availabilityZone(),
                        "endpoint" to db.endpoint()?.address(),
                        "replicaOf" to db.readReplicaSourceDBInstanceIdentifier(),
                        "public" to db.publiclyAccessible()?.toString(),
                    ),
                )
            }
        // Cluster members are reported only as a count, and a null member list leaves the entry
        // out rather than showing zero.
        val clusters = client.describeDBClustersPaginator { }.flatMap { page("rds:DescribeDBClusters"); it.dbClusters() }
            .map { c ->
                CloudResourceResponse(
                    id = c.dbClusterArn() ?: c.dbClusterIdentifier(),
                    name = c.dbClusterIdentifier(),
                    kind = "DB cluster",
                    region = region,
                    state = c.status(),
                    details = facts(
                        "engine" to listOfNotNull(c.engine(), c.engineVersion()).joinToString(" "),
                        "members" to c.dbClusterMembers()?.size?.toString(),
                        "mode" to c.engineMode(),
                        "endpoint" to c.endpoint(),
                        "readerEndpoint" to c.readerEndpoint(),
                        "multiAZ" to c.multiAZ()?.toString(),
                    ),
                )
            }
        // Instances come before clusters in the result, and a DB instance that belongs to a
        // cluster also appears in its own row, linked through its cluster detail.
        return instances + clusters
    }

    /**
     * Returns VPCs followed by instances; neither listing takes a filter, so the results cover
     * everything the client's credentials can see in its region.
     */
    fun ec2(client: Ec2Client, region: String, page: (String) -> Unit): List<CloudResourceResponse> {
        // The ids here are raw VPC and instance ids, not ARNs, which differs from most other
        // functions in this object.
        val vpcs = client.describeVpcsPaginator { }.flatMap { page("ec2:DescribeVpcs"); it.vpcs() }
            .map { v ->
                val tags = v.tags().associate { it.key() to it.value() }
                // A blank or missing Name tag falls back to the VPC id, so the name is never null.
                CloudResourceResponse(
                    id = v.vpcId(),
                    name = tags.name() ?: v.vpcId(),
                    kind = "VPC",
                    region = region,
                    state = v.stateAsString(),
                    details = facts("cidr" to v.cidrBlock(), "default" to v.isDefault()?.toString()),
                )
            }
        // DescribeInstances pages hold reservations, so the callback fires once per page of
        // reservations and not once per instance. The second flatMap then spreads each
        // reservation's instances into one list.
        val instances = client.describeInstancesPaginator { }.flatMap { page("ec2:DescribeInstances"); it.reservations() }.flatMap { it.instances() }
            .map { i ->
                val tags = i.tags().associate { it.key() to it.value() }
                // The state is the instance state's name as a string; it is null only when the SDK
                // returns no state object.
                CloudResourceResponse(
                    id = i.instanceId(),
                    name = tags.name() ?: i.instanceId(),
                    kind = "EC2 instance",
                    region = region,
                    state = i.state()?.nameAsString(),
                    details = facts(
                        "type" to i.instanceTypeAsString(),
                        "vpc" to i.vpcId(),
                        "zone" to i.placement()?.availabilityZone(),
                        "privateIp" to i.privateIpAddress(),
                        "launched" to i.launchTime()?.toString(),
                    ),
                )
            }
        // VPC rows come first and instance rows follow.
        return vpcs + instances
    }

    /**
     * The id is the function ARN, with the function name used when no ARN is present. The memory
     * and timeout values get " MB" and " s" suffixes only when they are present.
     */
    fun lambda(client: LambdaClient, region: String, page: (String) -> Unit): List<CloudResourceResponse> =
        client.listFunctionsPaginator { }.flatMap { page("lambda:ListFunctions"); it.functions() }
            .map { f ->
                CloudResourceResponse(
                    id = f.functionArn() ?: f.functionName(),
                    name = f.functionName(),
                    kind = "function",
                    region = region,
                    state = f.stateAsString(),
                    details = facts(
                        "runtime" to f.runtimeAsString(),
                        "memory" to f.memorySize()?.let { "$it MB" },
                        "timeout" to f.timeout()?.let { "$it s" },
                        "package" to f.packageTypeAsString(),
                        "modified" to f.lastModified(),
                    ),
                )
            }

    /**
     * Lists cluster ARNs first, then describes them in batches, so the callback receives every
     * list page before the first describe call.
     */
    fun ecs(client: EcsClient, region: String, page: (String) -> Unit): List<CloudResourceResponse> {
        // Only ARNs come back from the listing; name, status and counts require the describe step
        // below.
        val arns = client.listClustersPaginator { }.flatMap { page("ecs:ListClusters"); it.clusterArns() }
        // Keeps each DescribeClusters request to at most 100 ARNs. For example, 250 ARNs give
        // three calls with 100, 100 and 50 entries, and three "ecs:DescribeClusters" callbacks. An
        // empty ARN list makes no describe call at all.
        return arns.chunked(100).flatMap { batch ->
            page("ecs:DescribeClusters")
            // Only clusters returned in the describe response become rows; ARNs reported in the
            // response's failures list are not mapped.
            client.describeClusters { it.clusters(batch) }.clusters().map { c ->
                CloudResourceResponse(
                    id = c.clusterArn(),
                    name = c.clusterName(),
                    kind = "ECS cluster",
                    region = region,
                    state = c.status(),
                    details = facts(
                        "services" to c.activeServicesCount()?.toString(),
                        "runningTasks" to c.runningTasksCount()?.toString(),
                        "pendingTasks" to c.pendingTasksCount()?.toString(),
                    ),
                )
            }
        }
    }

    /**
     * Makes one DescribeCluster call per cluster name, so N clusters cost N describe calls plus
     * the list pages.
     */
    fun eks(client: EksClient, region: String, page: (String) -> Unit): List<CloudResourceResponse> {
        // The EKS listing yields plain names, which are also used as each row's name.
        val names = client.listClustersPaginator { }.flatMap { page("eks:ListClusters"); it.clusters() }
        return names.map { name ->
            page("eks:DescribeCluster")
            // Each describe call runs inside map in list order, and one failing describe throws
            // away the rows already built.
            val c = client.describeCluster { it.name(name) }.cluster()
            CloudResourceResponse(
                id = c.arn() ?: name,
                name = name,
                kind = "EKS cluster",
                region = region,
                state = c.statusAsString(),
                details = facts("version" to c.version(), "platform" to c.platformVersion()),
            )
        }
    }

    /**
     * Takes no region parameter; each row's region is read from the bucket entry itself, so
     * buckets from several regions can appear in one result.
     */
    fun s3(client: S3Client, page: (String) -> Unit): List<CloudResourceResponse> =
        client.listBucketsPaginator { }.flatMap { page("s3:ListBuckets"); it.buckets() }
            .map { b ->
                CloudResourceResponse(
                    // ARN built from the bucket name alone.
                    id = "arn:aws:s3:::${b.name()}",
                    name = b.name(),
                    kind = "bucket",
                    region = b.bucketRegion(),
                    state = null,
                    details = facts("created" to b.creationDate()?.toString()),
                )
            }

    /**
     * Rows carry only id, name, kind and region and rely on the constructor's defaults for state
     * and details.
     */
    fun dynamodb(client: DynamoDbClient, region: String, page: (String) -> Unit): List<CloudResourceResponse> =
        client.listTablesPaginator { }.flatMap { page("dynamodb:ListTables"); it.tableNames() }
            // ListTables returns names only; the table name serves as the id.
            .map { CloudResourceResponse(id = it, name = it, kind = "table", region = region) }

    /**
     * Returns replication groups followed by cache clusters. A node that belongs to a group
     * appears in both, once as a group member and once as its own row with a replicationGroup
     * detail.
     */
    fun elasticache(client: ElastiCacheClient, region: String, page: (String) -> Unit): List<CloudResourceResponse> {
        // The member and shard counts come from the sizes of the group's member list and
        // node-group list, and nulls are dropped.
        val groups = client.describeReplicationGroupsPaginator { }.flatMap { page("elasticache:DescribeReplicationGroups"); it.replicationGroups() }
            .map { g ->
                CloudResourceResponse(
                    id = g.arn() ?: g.replicationGroupId(),
                    name = g.replicationGroupId(),
                    kind = "replication group",
                    region = region,
                    state = g.status(),
                    details = facts(
                        "nodeType" to g.cacheNodeType(),
                        "members" to g.memberClusters()?.size?.toString(),
                        "shards" to g.nodeGroups()?.size?.toString(),
                        "failover" to g.automaticFailoverAsString(),
                        "description" to g.description(),
                    ),
                )
            }
        // The engine detail has the same form as the RDS one and is left out when engine and
        // version are both null.
        val caches = client.describeCacheClustersPaginator { }.flatMap { page("elasticache:DescribeCacheClusters"); it.cacheClusters() }
            .map { c ->
                CloudResourceResponse(
                    id = c.arn() ?: c.cacheClusterId(),
                    name = c.cacheClusterId(),
                    kind = "cache cluster",
                    region = region,
                    state = c.cacheClusterStatus(),
                    details = facts(
                        "engine" to listOfNotNull(c.engine(), c.engineVersion()).joinToString(" "),
                        "nodeType" to c.cacheNodeType(),
                        "nodes" to c.numCacheNodes()?.toString(),
                        "replicationGroup" to c.replicationGroupId(),
                    ),
                )
            }
        // Group rows precede cache-cluster rows.
        return groups + caches
    }

    /**
     * The queue name is the URL text after the last slash; a URL with no slash yields the whole
     * string.
     */
    fun sqs(client: SqsClient, region: String, page: (String) -> Unit): List<CloudResourceResponse> =
        client.listQueuesPaginator { }.flatMap { page("sqs:ListQueues"); it.queueUrls() }
            .map { url ->
                val queueName = url.substringAfterLast('/')
                // A name ending in ".fifo" is classed as a FIFO queue and any other name as a
                // plain queue, so "orders.fifo" becomes "FIFO queue".
                CloudResourceResponse(
                    // ListQueues returns URLs only; the queue URL serves as the id.
                    id = url,
                    name = queueName,
                    kind = if (queueName.endsWith(".fifo")) "FIFO queue" else "queue",
                    region = region,
                )
            }

    /**
     * The name is the ARN segment after the last colon, meaning the topic name itself. No state or
     * details are filled.
     */
    fun sns(client: SnsClient, region: String, page: (String) -> Unit): List<CloudResourceResponse> =
        client.listTopicsPaginator { }.flatMap { page("sns:ListTopics"); it.topics() }
            .map { t ->
                CloudResourceResponse(
                    id = t.topicArn(),
                    name = t.topicArn().substringAfterLast(':'),
                    kind = "topic",
                    region = region,
                )
            }

    /**
     * Only the metric alarms of each page are mapped. The metric detail joins namespace and metric
     * name with a slash and keeps whichever of them is present.
     */
    fun cloudwatch(client: CloudWatchClient, region: String, page: (String) -> Unit): List<CloudResourceResponse> =
        client.describeAlarmsPaginator { }.flatMap { page("cloudwatch:DescribeAlarms"); it.metricAlarms() }
            .map { a ->
                CloudResourceResponse(
                    id = a.alarmArn() ?: a.alarmName(),
                    name = a.alarmName(),
                    kind = "alarm",
                    region = region,
                    state = a.stateValueAsString(),
                    details = facts("metric" to listOfNotNull(a.namespace(), a.metricName()).joinToString("/"), "since" to a.stateUpdatedTimestamp()?.toString()),
                )
            }

    /**
     * The stored size is given in raw bytes with a " bytes" suffix, and the retention entry is
     * omitted when retentionInDays is null.
     */
    fun logs(client: CloudWatchLogsClient, region: String, page: (String) -> Unit): List<CloudResourceResponse> =
        client.describeLogGroupsPaginator { }.flatMap { page("logs:DescribeLogGroups"); it.logGroups() }
            .map { g ->
                CloudResourceResponse(
                    id = g.arn() ?: g.logGroupName(),
                    name = g.logGroupName(),
                    kind = "log group",
                    region = region,
                    state = null,
                    details = facts("stored" to g.storedBytes()?.let { "$it bytes" }, "retention" to g.retentionInDays()?.let { "$it days" }),
                )
            }

    /**
     * Reads the "Name" tag and treats a blank value like a missing one, so the callers fall back
     * to the resource id; a tag of "  " therefore gives the id as the name.
     */
    private fun Map<String, String>.name(): String? = this["Name"]?.takeIf { it.isNotBlank() }

    /** Build a metadata map keeping only non-blank entries, in argument order. */
    private fun facts(vararg pairs: Pair<String, String?>): Map<String, String> =
        pairs.mapNotNull { (k, v) -> v?.takeIf { it.isNotBlank() }?.let { k to it } }.toMap(LinkedHashMap())
}
