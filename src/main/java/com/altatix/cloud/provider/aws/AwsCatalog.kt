/*
 * Builds AWS resource lists from a fixed table of services, each holding one or more listings that
 * name an SDK operation, the dotted path to the items in its response, and the paths for id, name,
 * state and labelled detail columns. `of` picks a service by its probe id, and `check` makes one
 * first-page call to prove access. `read` runs every listing through `list`, which pages through
 * `AwsReader.call` and hands each item to `resource`. `resource` pulls fields with `at` and
 * flattens them with `text`. Each listing's client comes from the caller's `clients` function,
 * keyed by the listing's own client name or else the service id.
 */
package com.altatix.cloud.provider.aws

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.CallFailure
import com.altatix.cloud.provider.Probe
import software.amazon.awssdk.core.SdkClient

/** The AWS resource types the generic reader lists. Each is one entry: which operation lists it, where the items
 *  sit in the response, and which fields are worth a column. */
internal object AwsCatalog {

    /**
     * The id passed to `service` becomes the probe's service id, the default client key and the
     * prefix of the probe operation, so Redshift and MemoryDB can both use DescribeClusters
     * against different clients. `of` scans this list in order and returns the first id that
     * matches. Item paths can be nested: `DistributionList.Items` is resolved through `at`. A
     * listing with its own `client`, such as the HTTP API one under `apigatewayv2`, overrides the
     * service id only for that listing.
     */
    val SERVICES: List<AwsCatalogService> = listOf(
        // --- Networking ---
        service("elb", "Load balancers", "awselb", "Networking", AwsListing(
            operation = "DescribeLoadBalancers", items = "LoadBalancers", kind = "load balancer",
            id = "LoadBalancerArn", name = "LoadBalancerName", state = "State.Code",
            facts = listOf("type" to "Type", "scheme" to "Scheme", "dns" to "DNSName", "vpc" to "VpcId",
                "created" to "CreatedTime"),
            next = "NextMarker",
        )),
        service("apigateway", "API Gateway", "awsapigateway", "Networking",
            AwsListing(
                operation = "GetRestApis", items = "items", kind = "REST API",
                id = "id", name = "name", next = "position",
                facts = listOf("endpoint" to "endpointConfiguration.types", "created" to "createdDate"),
            ),
            AwsListing(
                operation = "GetApis", items = "Items", kind = "HTTP API", client = "apigatewayv2",
                id = "ApiId", name = "Name",
                facts = listOf("protocol" to "ProtocolType", "endpoint" to "ApiEndpoint", "created" to "CreatedDate"),
            ),
        ),
        service("cloudfront", "CloudFront", "awscloudfront", "Networking", AwsListing(
            operation = "ListDistributions", items = "DistributionList.Items", kind = "distribution",
            id = "ARN", name = "DomainName", state = "Status",
            facts = listOf("aliases" to "Aliases.Items", "enabled" to "Enabled", "comment" to "Comment",
                "origins" to "Origins.Items.DomainName", "modified" to "LastModifiedTime"),
            next = "DistributionList.NextMarker",
        ), regional = false),
        service("route53", "Route 53", "awsroute53", "Networking", AwsListing(
            operation = "ListHostedZones", items = "HostedZones", kind = "hosted zone",
            id = "Id", name = "Name", next = "NextMarker",
            facts = listOf("records" to "ResourceRecordSetCount", "private" to "Config.PrivateZone",
                "comment" to "Config.Comment"),
        ), regional = false),

        // --- Containers ---
        service("ecr", "ECR", "awsecr", "Containers", AwsListing(
            operation = "DescribeRepositories", items = "repositories", kind = "repository",
            id = "repositoryArn", name = "repositoryName",
            facts = listOf("uri" to "repositoryUri", "tags" to "imageTagMutability",
                "scanOnPush" to "imageScanningConfiguration.scanOnPush", "created" to "createdAt"),
        )),
        service("apprunner", "App Runner", "awsapprunner", "Containers", AwsListing(
            operation = "ListServices", items = "ServiceSummaryList", kind = "App Runner service",
            id = "ServiceArn", name = "ServiceName", state = "Status",
            facts = listOf("url" to "ServiceUrl", "updated" to "UpdatedAt"),
        )),

        // --- Compute ---
        service("batch", "Batch", "awsbatch", "Compute",
            AwsListing(
                operation = "DescribeJobQueues", items = "jobQueues", kind = "job queue",
                id = "jobQueueArn", name = "jobQueueName", state = "status",
                facts = listOf("enabled" to "state", "priority" to "priority", "reason" to "statusReason"),
            ),
            AwsListing(
                operation = "DescribeComputeEnvironments", items = "computeEnvironments",
                kind = "compute environment", id = "computeEnvironmentArn", name = "computeEnvironmentName",
                state = "status", facts = listOf("type" to "type", "enabled" to "state", "reason" to "statusReason"),
            ),
        ),

        // --- Storage ---
        service("efs", "EFS", "awsefs", "Storage", AwsListing(
            operation = "DescribeFileSystems", items = "FileSystems", kind = "file system",
            id = "FileSystemArn", name = "Name", state = "LifeCycleState",
            facts = listOf("id" to "FileSystemId", "size" to "SizeInBytes.Value",
                "mode" to "PerformanceMode", "throughput" to "ThroughputMode", "encrypted" to "Encrypted",
                "mounts" to "NumberOfMountTargets"),
            next = "NextMarker",
        )),

        // --- Databases ---
        service("redshift", "Redshift", "awsredshift", "Databases", AwsListing(
            operation = "DescribeClusters", items = "Clusters", kind = "Redshift cluster",
            id = "ClusterIdentifier", name = "ClusterIdentifier", state = "ClusterStatus",
            facts = listOf("nodeType" to "NodeType", "nodes" to "NumberOfNodes",
                "db" to "DBName", "endpoint" to "Endpoint.Address", "public" to "PubliclyAccessible"),
        )),
        service("memorydb", "MemoryDB", "awsmemorydb", "Databases", AwsListing(
            operation = "DescribeClusters", items = "Clusters", kind = "MemoryDB cluster",
            id = "ARN", name = "Name", state = "Status",
            facts = listOf("engine" to "EngineVersion", "nodeType" to "NodeType",
                "shards" to "NumberOfShards", "endpoint" to "ClusterEndpoint.Address"),
        )),

        // --- Analytics ---
        service("opensearch", "OpenSearch", "awsopensearch", "Analytics", AwsListing(
            operation = "ListDomainNames", items = "DomainNames", kind = "domain",
            id = "DomainName", name = "DomainName",
            facts = listOf("engine" to "EngineType"),
        )),
        service("kinesis", "Kinesis", "awskinesis", "Analytics", AwsListing(
            operation = "ListStreams", items = "StreamSummaries", kind = "stream",
            id = "StreamARN", name = "StreamName", state = "StreamStatus",
            facts = listOf("mode" to "StreamModeDetails.StreamMode", "created" to "StreamCreationTimestamp"),
        )),
        // Firehose lists bare names: with an empty id each item is its own id and name.
        service("firehose", "Firehose", "awsfirehose", "Analytics", AwsListing(
            operation = "ListDeliveryStreams", items = "DeliveryStreamNames", kind = "delivery stream",
            id = "",
            params = mapOf("Limit" to 10000),
        )),
        service("glue", "Glue", "awsglue", "Analytics",
            AwsListing(
                operation = "GetDatabases", items = "DatabaseList", kind = "Glue database",
                id = "Name", name = "Name",
                facts = listOf("description" to "Description", "created" to "CreateTime"),
            ),
            AwsListing(
                operation = "GetJobs", items = "Jobs", kind = "Glue job",
                id = "Name", name = "Name",
                facts = listOf("type" to "Command.Name", "glue" to "GlueVersion",
                    "workers" to "NumberOfWorkers", "modified" to "LastModifiedOn"),
            ),
        ),
        service("athena", "Athena", "awsathena", "Analytics", AwsListing(
            operation = "ListWorkGroups", items = "WorkGroups", kind = "workgroup",
            id = "Name", name = "Name", state = "State",
            facts = listOf("description" to "Description", "engine" to "EngineVersion.EffectiveEngineVersion"),
        )),

        // --- Messaging ---
        service("kafka", "MSK", "awsmsk", "Messaging", AwsListing(
            operation = "ListClustersV2", items = "ClusterInfoList", kind = "Kafka cluster",
            id = "ClusterArn", name = "ClusterName", state = "State",
            facts = listOf("type" to "ClusterType",
                "version" to "Provisioned.CurrentBrokerSoftwareInfo.KafkaVersion",
                "brokers" to "Provisioned.NumberOfBrokerNodes", "created" to "CreationTime"),
        )),
        service("mq", "Amazon MQ", "awsmq", "Messaging", AwsListing(
            operation = "ListBrokers", items = "BrokerSummaries", kind = "broker",
            id = "BrokerArn", name = "BrokerName", state = "BrokerState",
            facts = listOf("engine" to "EngineType", "mode" to "DeploymentMode",
                "instance" to "HostInstanceType", "created" to "Created"),
        )),

        // --- Integration ---
        service("eventbridge", "EventBridge", "awseventbridge", "Integration",
            AwsListing(
                operation = "ListEventBuses", items = "EventBuses", kind = "event bus",
                id = "Arn", name = "Name", facts = listOf("description" to "Description"),
            ),
            AwsListing(
                operation = "ListRules", items = "Rules", kind = "rule",
                id = "Arn", name = "Name", state = "State",
                facts = listOf("schedule" to "ScheduleExpression", "bus" to "EventBusName", "description" to "Description"),
            ),
        ),
        service("sfn", "Step Functions", "awsstepfunctions", "Integration", AwsListing(
            operation = "ListStateMachines", items = "stateMachines", kind = "state machine",
            id = "stateMachineArn", name = "name",
            facts = listOf("type" to "type", "created" to "creationDate"),
        )),
        service("ses", "SES", "awsses", "Integration", AwsListing(
            operation = "ListEmailIdentities", items = "EmailIdentities", kind = "email identity",
            id = "IdentityName", name = "IdentityName", state = "VerificationStatus",
            facts = listOf("type" to "IdentityType", "sending" to "SendingEnabled"),
        )),

        // --- Security ---
        service("cognito", "Cognito", "awscognito", "Security", AwsListing(
            operation = "ListUserPools", items = "UserPools", kind = "user pool",
            id = "Id", name = "Name", state = "Status",
            facts = listOf("created" to "CreationDate", "modified" to "LastModifiedDate"),
            params = mapOf("MaxResults" to 60),
        )),

        service("iam", "IAM", "awsiam", "Security",
            AwsListing(
                operation = "ListRoles", items = "Roles", kind = "role",
                id = "Arn", name = "RoleName",
                facts = listOf("path" to "Path", "description" to "Description", "created" to "CreateDate"),
            ),
            AwsListing(
                operation = "ListUsers", items = "Users", kind = "user",
                id = "Arn", name = "UserName",
                facts = listOf("path" to "Path", "created" to "CreateDate", "lastUsed" to "PasswordLastUsed"),
            ),
            regional = false,
        ),
        service("kms", "KMS", "awskms", "Security", AwsListing(
            operation = "ListAliases", items = "Aliases", kind = "key alias",
            id = "AliasArn", name = "AliasName",
            facts = listOf("key" to "TargetKeyId", "created" to "CreationDate"),
            next = "NextMarker",
        )),
        service("secretsmanager", "Secrets Manager", "awssecretsmanager", "Security", AwsListing(
            operation = "ListSecrets", items = "SecretList", kind = "secret",
            id = "ARN", name = "Name",
            facts = listOf("description" to "Description", "rotation" to "RotationEnabled",
                "changed" to "LastChangedDate", "accessed" to "LastAccessedDate"),
        )),
        service("ssm", "Parameter Store", "awssystemsmanager", "Security", AwsListing(
            operation = "DescribeParameters", items = "Parameters", kind = "parameter",
            id = "Name", name = "Name",
            facts = listOf("type" to "Type", "tier" to "Tier", "version" to "Version",
                "modified" to "LastModifiedDate"),
        )),
        service("acm", "Certificates", "awsacm", "Security", AwsListing(
            operation = "ListCertificates", items = "CertificateSummaryList", kind = "certificate",
            id = "CertificateArn", name = "DomainName", state = "Status",
            facts = listOf("type" to "Type", "expires" to "NotAfter", "inUse" to "InUse",
                "renewal" to "RenewalEligibility"),
        )),
        // WAF lists the REGIONAL scope only.
        service("waf", "WAF", "awswaf", "Security", AwsListing(
            operation = "ListWebACLs", items = "WebACLs", kind = "web ACL",
            id = "ARN", name = "Name",
            facts = listOf("description" to "Description"),
            params = mapOf("Scope" to "REGIONAL"),
        )),
    )

    /** The most pages one listing reads before it fails instead of going on. */
    private const val MAX_PAGES = 500

    /**
     * A linear search on the probe's service id; it returns null when no entry matches.
     */
    fun of(service: String): AwsCatalogService? = SERVICES.firstOrNull { it.probe.service == service }

    /** One call of the first listing's operation, first page only; its errors propagate. */
    fun check(clients: (String) -> SdkClient, service: AwsCatalogService) {
        // `first()` cannot throw here, because `service` already calls `listings.first()` when it
        // builds an entry, so every catalogued service has at least one listing.
        val first = service.listings.first()
        // Fetches only the first page, with no token, and discards the response, so only a thrown
        // failure matters to the caller. The client key falls back to the service id; for example,
        // the REST API listing of `apigateway` uses the `apigateway` client.
        AwsReader.call(clients(first.client ?: service.probe.service), first.operation, first.params, next = null)
    }

    /** Every listing, every page, mapped to resources. */
    fun read(
        clients: (String) -> SdkClient,
        service: AwsCatalogService,
        region: String,
        page: (String) -> Unit,
    ): List<CloudResourceResponse> =
        service.listings.flatMap { list(clients(it.client ?: service.probe.service), service.probe.service, it, region, page) }

    /**
     * Reads every page of one listing and returns all of its mapped resources together, or throws
     * and returns nothing once the page limit is hit.
     */
    private fun list(
        client: SdkClient,
        service: String,
        listing: AwsListing,
        region: String,
        page: (String) -> Unit,
    ): List<CloudResourceResponse> {
        // Items from all pages collect here in response order. Items that `resource` rejects are
        // skipped, not counted.
        val out = ArrayList<CloudResourceResponse>()
        // A null token means the first page. After the loop starts, the token changes only through
        // the reassignment below.
        var token: String? = null
        // Counts calls already made, including a first page that comes back empty.
        var pages = 0
        // A do-while, so the first page is always requested, even though no token exists yet.
        do {
            // The progress callback fires before every call, with a label such as
            // `elb:DescribeLoadBalancers`. It therefore fires even for a call that then fails.
            page("$service:${listing.operation}")
            // Each listing sends its fixed params on every page, such as Firehose's `Limit` of
            // 10000 or WAF's REGIONAL scope, with only the token changing between calls.
            val response = AwsReader.call(client, listing.operation, listing.params, next = token)
            // If the response value is not a map, `data` becomes null and `at` on null yields
            // null. That page then adds no items, but paging can still go on through
            // `response.next`.
            val data = response.value as? Map<String, Any?>
            (data.at(listing.items) as? List<*>).orEmpty().forEach { resource(it, listing, region)?.let(out::add) }
            // Some operations carry the next token in the body; for the rest the reader returns it.
            val embedded = listing.next?.let { data.at(it) as? String }
            // A token in the body, at the listing's `next` path, wins over the one the reader
            // returns. If that path is absent or not a string, the reader's token is used instead.
            // A token equal to the one just sent ends the loop; for example, sending "abc" and
            // getting "abc" back sets the token to null instead of repeating that request forever.
            token = (embedded ?: response.next)?.takeIf { it != token }
            // Counted after the token is known, so the limit check below sees the number of calls
            // already made.
            pages++
            if (pages >= MAX_PAGES && token != null) {
                // Throws only when the limit is reached and yet another page exists. With
                // MAX_PAGES at 500, a listing whose 500th page carries no token returns normally.
                // If the 500th page still has a token, the call fails with code 507, and every
                // item gathered so far is dropped with the local list.
                throw CallFailure(
                    507,
                    "${listing.operation} has more than $MAX_PAGES pages in $region: read it with cloud_read and its own filters.",
                )
            }
        } while (token != null)
        // An empty list here means every page was empty or no item had a usable id.
        return out
    }

    /**
     * Maps one raw item to a resource, or returns null to skip it. An item with no usable id is
     * dropped rather than reported with a blank id.
     */
    private fun resource(item: Any?, listing: AwsListing, region: String): CloudResourceResponse? {
        // With no id path the item is a bare name that serves as both id and name.
        if (listing.id.isEmpty()) {
            // In a bare-name listing such as Firehose, an element that is not a string is skipped.
            val name = item as? String ?: return null
            // The name doubles as the id, and no state or details are set, because a bare string
            // has no fields to read.
            return CloudResourceResponse(name, name, listing.kind, region)
        }
        // A structured listing skips any element that is not a map.
        val node = item as? Map<String, Any?> ?: return null
        // The id must yield text: a missing, blank or map value drops the item. The name falls
        // back to the id, and state is null when there is no path or no text. Details keep the
        // facts' declared order in a LinkedHashMap and leave out facts with no text. A path
        // through a list fans out. For example, `Origins.Items.DomainName` over two origins gives
        // a list of two names, which `text` turns into "a.example, b.example".
        val id = node.at(listing.id)?.text() ?: return null
        return CloudResourceResponse(
            id = id,
            name = node.at(listing.name)?.text() ?: id,
            kind = listing.kind,
            region = region,
            state = listing.state?.let { node.at(it) }?.text(),
            details = listing.facts.mapNotNull { (label, path) -> node.at(path)?.text()?.let { label to it } }.toMap(LinkedHashMap()),
        )
    }

    /** Walks a dotted path (`Endpoint.Address`) down nested maps; on a list it takes the key from each map
     *  element and keeps the non-null values, or null when there are none. */
    fun Any?.at(path: String): Any? = path.split('.').fold(this) { node, key ->
        when (node) {
            is Map<*, *> -> node[key]
            is List<*> -> node.mapNotNull { (it as? Map<*, *>)?.get(key) }.takeIf { it.isNotEmpty() }
            else -> null
        }
    }

    /**
     * Lists are flattened recursively and joined with ", ", with empty or null parts dropped. For
     * example, ["a", "", "b"] gives "a, b", and a list with nothing left gives null. Maps give
     * null because they have no single value to show. Any other value uses `toString`, so booleans
     * become "true" or "false". A blank result gives null, and so does the exact marker text
     * `‹hidden›`.
     */
    private fun Any.text(): String? = when (this) {
        is List<*> -> mapNotNull { it?.text() }.joinToString(", ").ifEmpty { null }
        is Map<*, *> -> null
        else -> toString().takeUnless { it.isBlank() || it == "‹hidden›" }
    }

    /**
     * The probe operation joins the id and the first listing's operation, as in `iam:ListRoles`,
     * which matches the progress label `list` reports for that listing. `regional` comes after the
     * vararg, so callers have to name it, and it defaults to true. The listings array is copied
     * into a List for `AwsCatalogService`.
     */
    private fun service(
        id: String,
        label: String,
        icon: String,
        group: String,
        vararg listings: AwsListing,
        regional: Boolean = true,
    ) = AwsCatalogService(
        probe = Probe(id, label, icon, operation = "$id:${listings.first().operation}", regional = regional, group = group),
        listings = listings.toList(),
    )
}
