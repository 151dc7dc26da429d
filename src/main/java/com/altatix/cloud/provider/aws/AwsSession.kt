/*
 * Runs read-only work against AWS for one set of credentials, using AWS SDK v2 clients that are
 * built on first use and cached by service and region in one shared map. Each public method picks
 * a region, gets a cached client and hands it to a helper object for catalog checks, inventory,
 * browsing, metrics, logs, generic reads, S3 fetches or X-Ray queries. Most of these methods let a
 * CallFailure pass through unchanged and wrap any other exception into one with an HTTP-like
 * status; `check` and `identity` report failure through AwsFailures instead. Every client gets the
 * same region, credentials, timeouts and optional endpoint override, and `close` releases them
 * all.
 */
package com.altatix.cloud.provider.aws

import com.altatix.client.observability.XRayService
import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.logs.LogsQuery
import com.altatix.cloud.logs.LogsResult
import com.altatix.cloud.metrics.MetricsQuery
import com.altatix.cloud.metrics.MetricsResult
import com.altatix.cloud.provider.AccessResult
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import com.altatix.cloud.provider.CallFailure
import com.altatix.cloud.provider.Identity
import com.altatix.cloud.provider.Probe
import com.altatix.cloud.provider.ProviderSession
import com.altatix.cloud.provider.ReadCall
import com.altatix.cloud.provider.ReadResult
import com.altatix.cloud.provider.aws.browse.DynamoBrowse
import com.altatix.cloud.provider.aws.browse.Ec2Browse
import com.altatix.cloud.provider.aws.browse.EcrBrowse
import com.altatix.cloud.provider.aws.browse.EcsBrowse
import com.altatix.cloud.provider.aws.browse.EksBrowse
import com.altatix.cloud.provider.aws.browse.ElastiCacheBrowse
import com.altatix.cloud.provider.aws.browse.ElbBrowse
import com.altatix.cloud.provider.aws.browse.LambdaBrowse
import com.altatix.cloud.provider.aws.browse.LogsBrowse
import com.altatix.cloud.provider.aws.browse.RdsBrowse
import com.altatix.cloud.provider.aws.browse.Route53Browse
import com.altatix.cloud.provider.aws.browse.S3Browse
import com.altatix.cloud.provider.aws.browse.SqsBrowse
import com.altatix.cloud.xray.XRaySummaryPage
import com.altatix.cloud.xray.XRayTraceBatch

import java.net.URI
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider
import software.amazon.awssdk.awscore.client.builder.AwsClientBuilder
import software.amazon.awssdk.core.SdkClient
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.acm.AcmClient
import software.amazon.awssdk.services.apigateway.ApiGatewayClient
import software.amazon.awssdk.services.apigatewayv2.ApiGatewayV2Client
import software.amazon.awssdk.services.apprunner.AppRunnerClient
import software.amazon.awssdk.services.athena.AthenaClient
import software.amazon.awssdk.services.batch.BatchClient
import software.amazon.awssdk.services.cloudfront.CloudFrontClient
import software.amazon.awssdk.services.cloudwatch.CloudWatchClient
import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient
import software.amazon.awssdk.services.cognitoidentityprovider.CognitoIdentityProviderClient
import software.amazon.awssdk.services.dynamodb.DynamoDbClient
import software.amazon.awssdk.services.ec2.Ec2Client
import software.amazon.awssdk.services.ecr.EcrClient
import software.amazon.awssdk.services.ecs.EcsClient
import software.amazon.awssdk.services.efs.EfsClient
import software.amazon.awssdk.services.eks.EksClient
import software.amazon.awssdk.services.elasticache.ElastiCacheClient
import software.amazon.awssdk.services.elasticloadbalancingv2.ElasticLoadBalancingV2Client
import software.amazon.awssdk.services.eventbridge.EventBridgeClient
import software.amazon.awssdk.services.firehose.FirehoseClient
import software.amazon.awssdk.services.glue.GlueClient
import software.amazon.awssdk.services.iam.IamClient
import software.amazon.awssdk.services.kafka.KafkaClient
import software.amazon.awssdk.services.kinesis.KinesisClient
import software.amazon.awssdk.services.kms.KmsClient
import software.amazon.awssdk.services.lambda.LambdaClient
import software.amazon.awssdk.services.memorydb.MemoryDbClient
import software.amazon.awssdk.services.mq.MqClient
import software.amazon.awssdk.services.opensearch.OpenSearchClient
import software.amazon.awssdk.services.rds.RdsClient
import software.amazon.awssdk.services.redshift.RedshiftClient
import software.amazon.awssdk.services.route53.Route53Client
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model.GetObjectRequest
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient
import software.amazon.awssdk.services.sesv2.SesV2Client
import software.amazon.awssdk.services.sfn.SfnClient
import software.amazon.awssdk.services.sns.SnsClient
import software.amazon.awssdk.services.sqs.SqsClient
import software.amazon.awssdk.services.ssm.SsmClient
import software.amazon.awssdk.services.sts.StsClient
import software.amazon.awssdk.services.wafv2.Wafv2Client
import software.amazon.awssdk.services.xray.XRayClient

/**
 * A session over AWS, built lazily per region so a whole-cloud walk only pays
 * for the regions it touches.
 *
 * Clients are cached by service and region so a concurrent walk never builds
 * the same client twice.
 */
class AwsSession(
    private val credentials: AwsCredentialsProvider,
    private val profile: String,
    private val home: String,
    private val endpoint: URI?,
) : ProviderSession {

    /**
     * Keys have the form "service@region", for example "ec2@eu-west-1". Both `client` and `any`
     * use this format, so a typed getter and a generic read on the same service and region share
     * one client instance.
     */
    private val clients = ConcurrentHashMap<String, SdkClient>()

    /**
     * The permission the identity call needs, so callers can name it when identity fails.
     */
    override val identityOperation: String get() = "sts:GetCallerIdentity"

    /**
     * Asks STS in the home region who the credentials belong to; any SDK or network error becomes
     * an AwsFailures identity error that carries the profile name.
     */
    override fun identity(): Identity = try {
        val answer = sts().getCallerIdentity()
        Identity(account = answer.account(), principal = answer.arn())
    } catch (e: Exception) {
        throw AwsFailures.identity(e, profile)
    }

    /**
     * Reports access as a value instead of throwing: services known to AwsCatalog are checked
     * through a client factory for the chosen region, and the rest run one small listing call
     * whose answer is discarded. With no region the check runs in us-east-1.
     */
    override fun check(probe: Probe, region: String?): AccessResult { return try {
        val at = region ?: GLOBAL
        val catalog = AwsCatalog.of(probe.service)
        if (catalog != null) {
            AwsCatalog.check({ any(it, at) }, catalog)
        } else {
            // Only whether the call throws matters here, so each request asks for as little as the
            // API allows. An unknown service returns "failed" straight from inside the try without
            // calling AWS, which also skips the allowed result below.
            when (probe.service) {
                "s3" -> s3(at).listBuckets { it.maxBuckets(1) }
                "ec2" -> ec2(at).describeVpcs { it.maxResults(5) }
                "ecs" -> ecs(at).listClusters { it.maxResults(1) }
                "eks" -> eks(at).listClusters { it.maxResults(1) }
                "rds" -> rds(at).describeDBInstances { it.maxRecords(20) }
                "dynamodb" -> dynamodb(at).listTables { it.limit(1) }
                "sqs" -> sqs(at).listQueues { it.maxResults(1) }
                "sns" -> sns(at).listTopics()
                "lambda" -> lambda(at).listFunctions { it.maxItems(1) }
                "cloudwatch" -> cloudwatch(at).describeAlarms { it.maxRecords(1) }
                "logs" -> logs(at).describeLogGroups { it.limit(1) }
                "elasticache" -> elasticache(at).describeCacheClusters { it.maxRecords(20) }
                "xray" -> {
                    // X-Ray has no cheap list call, so the probe asks for the service graph over
                    // the last 300 seconds.
                    val now = Instant.now()
                    xray(at).getServiceGraph { it.startTime(now.minusSeconds(300)).endTime(now) }
                }
                else -> return AccessResult("failed", "No probe for ${probe.service}")
            }
        }
        // Reached only when the probe call returned without an exception.
        AccessResult.allowed
    } catch (e: Exception) {
        // AwsFailures.access turns the exception into a state such as denied or not-enabled, with
        // a detail.
        AwsFailures.access(e)
    } }

    /**
     * Lists resources of one service in one region; `calls` receives the name of each API
     * operation used. The region defaults to us-east-1. Services without a dedicated branch fall
     * back to AwsCatalog, and a service known to neither is a 400.
     */
    override fun inventory(probe: Probe, region: String?, calls: (String) -> Unit): List<CloudResourceResponse> {
        try {
            val at = region ?: GLOBAL
            val resources = when (probe.service) {
                "s3" -> AwsInventory.s3(s3(at), calls)
                "ec2" -> AwsInventory.ec2(ec2(at), at, calls)
                "ecs" -> AwsInventory.ecs(ecs(at), at, calls)
                "eks" -> AwsInventory.eks(eks(at), at, calls)
                "rds" -> AwsInventory.rds(rds(at), at, calls)
                "dynamodb" -> AwsInventory.dynamodb(dynamodb(at), at, calls)
                "sqs" -> AwsInventory.sqs(sqs(at), at, calls)
                "sns" -> AwsInventory.sns(sns(at), at, calls)
                "lambda" -> AwsInventory.lambda(lambda(at), at, calls)
                "cloudwatch" -> AwsInventory.cloudwatch(cloudwatch(at), at, calls)
                "logs" -> AwsInventory.logs(logs(at), at, calls)
                "elasticache" -> AwsInventory.elasticache(elasticache(at), at, calls)
                "xray" -> {
                    // The X-Ray branch reports its single operation itself, because
                    // AwsXRay.services takes no callback.
                    val now = Instant.now()
                    calls("xray:GetServiceGraph")
                    // Each X-Ray service becomes one resource with id "xray:<region>:<name>", for
                    // example "xray:us-east-1:checkout". Its attributes hold only the type,
                    // request count and error count that are present.
                    AwsXRay.services(xray(at), now.minus(XRAY_INVENTORY), now).map { s ->
                        CloudResourceResponse(
                            "xray:$at:${s.name}",
                            s.name,
                            "X-Ray service",
                            at,
                            null,
                            listOfNotNull(
                                s.type?.let { "type" to it },
                                s.requests?.let { "requests (1h)" to it.toString() },
                                s.errors?.let { "errors (1h)" to it.toString() },
                            ).toMap(),
                        )
                    }
                }
                else -> AwsCatalog.of(probe.service)?.let { AwsCatalog.read({ id -> any(id, at) }, it, at, calls) }
                    ?: throw CallFailure(400, "No inventory for ${probe.service}.")
            }
            // Whatever `opens` the helpers set is replaced by what AwsBrowse says each kind can
            // open, so inventory and browse agree on which entries are clickable.
            return resources.map { it.copy(opens = AwsBrowse.opens(probe.service, it.kind)) }
        } catch (failure: CallFailure) {
            // CallFailure is rethrown untouched so a status set by a helper, such as 400, is not
            // turned into 502 by `failure`.
            throw failure
        } catch (error: Exception) {
            throw failure(error)
        }
    }

    /**
     * Opens one resource to list what it contains. Unlike `check` and `inventory`, a missing or
     * "global" region falls back to the home region, not us-east-1. Route 53 ignores the region,
     * and a service with no browse helper is a 400.
     */
    override fun browse(call: BrowseCall, calls: (String) -> Unit): BrowseResult {
        try {
            // A missing or "global" region falls back to the home region.
            val at = call.region.takeUnless { it == null || it == "global" } ?: home
            // Each browse helper gets the typed client for its service, the original call and the
            // callback that records operations.
            val result = when (call.service) {
                "s3" -> S3Browse.browse(s3(at), call, calls)
                "ec2" -> Ec2Browse.browse(ec2(at), call, calls)
                "rds" -> RdsBrowse.browse(rds(at), call, calls)
                "lambda" -> LambdaBrowse.browse(lambda(at), call, calls)
                "ecs" -> EcsBrowse.browse(ecs(at), call, calls)
                "eks" -> EksBrowse.browse(eks(at), call, calls)
                "elb" -> ElbBrowse.browse(elb(at), call, calls)
                "route53" -> Route53Browse.browse(route53(), call, calls)
                "ecr" -> EcrBrowse.browse(ecr(at), call, calls)
                "sqs" -> SqsBrowse.browse(sqs(at), call, calls)
                "dynamodb" -> DynamoBrowse.browse(dynamodb(at), call, calls)
                "elasticache" -> ElastiCacheBrowse.browse(elasticache(at), call, calls)
                "logs" -> LogsBrowse.browse(logs(at), call, calls)
                else -> throw CallFailure(400, "A ${call.kind} of ${call.service} does not open: its inventory says all there is.")
            }
            // Each entry carries what its own kind opens.
            return result.copy(entries = result.entries.map { it.copy(opens = AwsBrowse.opens(call.service, it.kind)) })
        } catch (failure: CallFailure) {
            throw failure
        } catch (error: Exception) {
            throw failure(error)
        }
    }

    /**
     * AwsMetrics gets a factory instead of a client so it can pick the CloudWatch region per query
     * from the cached clients.
     */
    override fun metrics(query: MetricsQuery, calls: (String) -> Unit): MetricsResult = try {
        AwsMetrics.read({ cloudwatch(it) }, query, calls)
    } catch (failure: CallFailure) {
        throw failure
    } catch (error: Exception) {
        throw failure(error)
    }

    /**
     * Log queries always run against the home region; the query carries no region for this method
     * to use.
     */
    override fun logs(query: LogsQuery, calls: (String) -> Unit): LogsResult {
        return try {
            // The client comes from `logs(home)`, the private getter; the call is resolved by its
            // argument type, not by this method.
            AwsLogs.read(logs(home), query, calls)
        } catch (failure: CallFailure) {
            throw failure
        } catch (error: Exception) {
            throw failure(error)
        }
    }

    /**
     * Runs one named API operation on one service. The service is lowercased, for example "RDS"
     * becomes "rds". Service, operation and the AwsOperations refusal check are all settled before
     * any client is built or network call is made.
     */
    override fun read(call: ReadCall): ReadResult {
        val service = call.service?.lowercase()
            ?: throw CallFailure(400, "Say which AWS service: ${AwsOperations.SERVICES.joinToString()}.")
        val operation = call.operation
            ?: throw CallFailure(400, "Say which operation, as the API names it: DescribeDBInstances.")
        // A refused operation is a 403 with the refusal text as its message.
        AwsOperations.refusal(service, operation)?.let { throw CallFailure(403, it) }

        // With no region the call goes to the home region.
        val region = call.region ?: home
        return try {
            // `any` builds the client from BUILDERS, so a service missing there fails with 400
            // before AwsReader runs; `next` carries the paging token from the previous page.
            val answer = AwsReader.call(
                client = any(service, region),
                operation = operation,
                params = call.params,
                next = call.next,
            )
            ReadResult(
                operation = "$service:$operation",
                value = answer.value,
                next = answer.next,
                hidden = answer.hidden,
            )
        } catch (failure: CallFailure) {
            throw failure
        } catch (error: Exception) {
            throw failure(error)
        }
    }

    /**
     * Downloads one S3 object into memory, refusing objects larger than `maxBytes`. The region
     * defaults to home.
     */
    override fun fetch(bucket: String, key: String, region: String?, maxBytes: Int): ByteArray = try {
        val client = s3(region ?: home)
        // `use` closes the response stream on every path, including the 413 thrown inside it.
        client.getObject(GetObjectRequest.builder().bucket(bucket).key(key).build()).use { stream ->
            val bytes = stream.readNBytes(maxBytes + 1)
            if (bytes.size > maxBytes) {
                throw CallFailure(413, "s3://$bucket/$key is larger than ${maxBytes / 1024 / 1024} MB; it is not read.")
            }
            bytes
        }
    } catch (failure: CallFailure) {
        throw failure
    } catch (error: Exception) {
        throw failure(error)
    }

    /**
     * The X-Ray methods take an explicit region with no fallback and share one error wrapper.
     */
    override fun traceSummaries(
        region: String, from: Instant, to: Instant, filter: String?, next: String?,
    ): XRaySummaryPage = xrayCall {
        AwsXRay.summaries(xray(region), from, to, filter, next)
    }

    override fun traces(region: String, ids: List<String>): XRayTraceBatch = xrayCall {
        AwsXRay.traces(xray(region), ids)
    }

    override fun serviceGraph(region: String, from: Instant, to: Instant): List<XRayService> = xrayCall {
        AwsXRay.services(xray(region), from, to)
    }

    private fun xray(region: String): XRayClient = client("xray", region) { XRayClient.builder() }

    /**
     * Same pattern as the other public methods: CallFailure passes through, any other exception is
     * mapped by `failure`.
     */
    private fun <T> xrayCall(block: () -> T): T = try {
        block()
    } catch (failure: CallFailure) {
        throw failure
    } catch (error: Exception) {
        throw failure(error)
    }

    /** Any service in the registry, or S3. */
    private fun any(service: String, region: String): SdkClient {
        // S3 goes through `s3` so its path-style and cross-region settings apply; it also shares
        // the "s3@region" cache entry with `fetch` and browse.
        if (service == "s3") return s3(region)
        // A service absent from BUILDERS is a 400 that lists the services that can be read.
        val build = BUILDERS[service]
            ?: throw CallFailure(400, "This app reads ${AwsOperations.SERVICES.joinToString()} on AWS; not $service.")
        // The cache key matches the one `client` uses, so a client built here is the same one the
        // typed getter returns later.
        return clients.computeIfAbsent("$service@$region") { build().configure(region).build() as SdkClient }
    }

    /**
     * Builds the S3 builder that `client` then configures with region, credentials, timeouts and
     * endpoint.
     */
    private fun s3(region: String): S3Client = client("s3", region) {
        // Path-style addressing when a custom endpoint is set.
        val builder = S3Client.builder().forcePathStyle(endpoint != null)
        // Buckets in other regions are reachable from this client.
        builder.crossRegionAccessEnabled(true)
        // The builder is returned unbuilt; `client` applies `configure` and builds it.
        builder
    }

    /**
     * STS is built in the home region and used only by `identity`.
     */
    private fun sts(): StsClient = client("sts", home) { StsClient.builder() }

    /**
     * The service names below match the BUILDERS keys, so each typed getter and `any` share one
     * cache entry per region.
     */
    private fun ec2(region: String): Ec2Client = client("ec2", region) { Ec2Client.builder() }
    private fun ecs(region: String): EcsClient = client("ecs", region) { EcsClient.builder() }
    private fun eks(region: String): EksClient = client("eks", region) { EksClient.builder() }
    private fun rds(region: String): RdsClient = client("rds", region) { RdsClient.builder() }
    private fun dynamodb(region: String): DynamoDbClient = client("dynamodb", region) { DynamoDbClient.builder() }
    private fun sqs(region: String): SqsClient = client("sqs", region) { SqsClient.builder() }
    private fun sns(region: String): SnsClient = client("sns", region) { SnsClient.builder() }
    private fun lambda(region: String): LambdaClient = client("lambda", region) { LambdaClient.builder() }
    private fun cloudwatch(region: String): CloudWatchClient = client("cloudwatch", region) { CloudWatchClient.builder() }
    private fun logs(region: String): CloudWatchLogsClient = client("logs", region) { CloudWatchLogsClient.builder() }
    private fun elasticache(region: String): ElastiCacheClient = client("elasticache", region) { ElastiCacheClient.builder() }
    private fun elb(region: String): ElasticLoadBalancingV2Client = client("elb", region) { ElasticLoadBalancingV2Client.builder() }
    private fun ecr(region: String): EcrClient = client("ecr", region) { EcrClient.builder() }

    /** Route 53 is a global API that lives in us-east-1. */
    private fun route53(): Route53Client = client("route53", GLOBAL) { Route53Client.builder() }

    /**
     * Maps an SDK error to a status. Expired credentials are checked first and give 401; then a
     * denied access gives 403, a service that is not enabled gives 409, and anything else gives
     * 502. The message falls back from the AwsFailures detail to the exception message to a fixed
     * text, and the original error is kept as the cause.
     */
    private fun failure(error: Throwable): CallFailure {
        val access = AwsFailures.access(error)
        val status = when {
            AwsFailures.expired(error) -> 401
            access.state == "denied" -> 403
            access.state == "not-enabled" -> 409
            else -> 502
        }
        return CallFailure(status, access.detail ?: error.message ?: "The call failed", error)
    }

    /**
     * The cast holds only while each cache key is always built from the builder of one client
     * type; if two types shared a key, the caller would get a ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <B : AwsClientBuilder<B, C>, C : SdkClient> client(
        service: String, region: String, build: () -> B,
    ): C = clients.computeIfAbsent("$service@$region") {
        // ConcurrentHashMap runs this builder at most once per key; a concurrent caller asking for
        // the same key waits for it and gets the same client.
        build().configure(region).build()
    } as C

    /**
     * Applies the settings every client shares and returns the same builder so calls can chain.
     */
    private fun <B : AwsClientBuilder<*, *>> B.configure(region: String): B {
        this.region(Region.of(region))
        credentialsProvider(credentials)
        // A call that cannot finish fails this call, not the sweep.
        overrideConfiguration { it.apiCallTimeout(CALL).apiCallAttemptTimeout(ATTEMPT) }
        // The endpoint override applies to every service alike, which is why the S3 builder
        // switches to path-style addressing when it is set.
        endpoint?.let { endpointOverride(it) }
        return this
    }

    /**
     * Each close runs inside runCatching, so one failing client does not stop the rest from
     * closing. Clearing the map means a later call builds fresh clients instead of reusing closed
     * ones.
     */
    override fun close() {
        clients.values.forEach { runCatching { it.close() } }
        clients.clear()
    }

    companion object {
        /**
         * The region used by `check` and `inventory` when none is given, and the fixed region for
         * Route 53.
         */
        private const val GLOBAL = "us-east-1"
        /** Client builders for the services `read` can reach. */
        val BUILDERS: Map<String, () -> AwsClientBuilder<*, *>> = mapOf(
            "rds" to { RdsClient.builder() },
            "ec2" to { Ec2Client.builder() },
            "lambda" to { LambdaClient.builder() },
            "ecs" to { EcsClient.builder() },
            "eks" to { EksClient.builder() },
            "dynamodb" to { DynamoDbClient.builder() },
            "elasticache" to { ElastiCacheClient.builder() },
            "sqs" to { SqsClient.builder() },
            "sns" to { SnsClient.builder() },
            "cloudwatch" to { CloudWatchClient.builder() },
            "logs" to { CloudWatchLogsClient.builder() },
            "sts" to { StsClient.builder() },
            "elb" to { ElasticLoadBalancingV2Client.builder() },
            "apigateway" to { ApiGatewayClient.builder() },
            "apigatewayv2" to { ApiGatewayV2Client.builder() },
            "cloudfront" to { CloudFrontClient.builder() },
            "route53" to { Route53Client.builder() },
            "ecr" to { EcrClient.builder() },
            "apprunner" to { AppRunnerClient.builder() },
            "batch" to { BatchClient.builder() },
            "efs" to { EfsClient.builder() },
            "redshift" to { RedshiftClient.builder() },
            "memorydb" to { MemoryDbClient.builder() },
            "opensearch" to { OpenSearchClient.builder() },
            "kinesis" to { KinesisClient.builder() },
            "firehose" to { FirehoseClient.builder() },
            "glue" to { GlueClient.builder() },
            "athena" to { AthenaClient.builder() },
            "kafka" to { KafkaClient.builder() },
            "mq" to { MqClient.builder() },
            "eventbridge" to { EventBridgeClient.builder() },
            "sfn" to { SfnClient.builder() },
            "ses" to { SesV2Client.builder() },
            "cognito" to { CognitoIdentityProviderClient.builder() },
            "iam" to { IamClient.builder() },
            "kms" to { KmsClient.builder() },
            "secretsmanager" to { SecretsManagerClient.builder() },
            "ssm" to { SsmClient.builder() },
            "acm" to { AcmClient.builder() },
            "waf" to { Wafv2Client.builder() },
            "xray" to { XRayClient.builder() },
        )
        /** The X-Ray inventory looks back one hour. */
        private val XRAY_INVENTORY: Duration = Duration.ofHours(1)
        /**
         * The whole call, retries included, has 20 seconds. Each attempt has 10, so at most two
         * full-length attempts fit.
         */
        private val CALL: Duration = Duration.ofSeconds(20)
        private val ATTEMPT: Duration = Duration.ofSeconds(10)
    }
}
