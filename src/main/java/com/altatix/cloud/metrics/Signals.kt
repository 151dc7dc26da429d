/*
 * Builds one fixed catalogue of monitoring signals for AWS CloudWatch, GCP Cloud Monitoring and
 * Azure Monitor. Each entry is a Signal made from the same positional fields: id, label, kind,
 * unit, icon, statistic, a provider-specific metric locator, a provider tag, a scale factor and an
 * optional note on why no data may appear. Three private builders translate each provider's query
 * parameters into that shared shape. Their lists are joined into ALL, which is indexed by id once
 * when the object initializes. Callers then read it through find, group and describe, and nothing
 * is mutated afterwards.
 */
package com.altatix.cloud.metrics

/**
 * Each signal a user could ask for, on every provider, named the way they would ask:
 * "lb.target_5xx", not "HTTPCode_Target_5XX_Count".
 *
 * kind: traffic errors latency load. whyMissing explains a signal that published nothing.
 */
object Signals {

    /**
     * Attached to error counters on all three providers (ALB 5XX/4XX, Cloud Run 5xx/4xx, failed
     * Cloud Functions, App Service and Application Gateway failures), so an empty result for these
     * reads as zero rather than as a broken feed.
     */
    private const val ONLY_WHEN = "published only when one happened: no line means none in the window"

    // Absences that mean the resource saw no use.
    private const val IDLE = "published only while it is used"
    /**
     * Shared by all five SQS entries in place of IDLE, so every queue signal carries the same
     * idle-queue explanation.
     */
    private const val SQS_IDLE = "SQS stops publishing a queue idle for six hours"

    /**
     * CloudWatch namespaces that several entries repeat, passed as the namespace argument of
     * aws(); namespaces for other services are written inline in the list.
     */
    private const val ALB = "AWS/ApplicationELB"
    private const val APIGW = "AWS/ApiGateway"
    private const val LAMBDA = "AWS/Lambda"
    private const val RDS = "AWS/RDS"

    // Prefixes of GCP metric types.
    private const val RUN = "run.googleapis.com"
    /**
     * Already ends in "/database", so entries append only the tail, e.g. "$SQL/cpu/utilization".
     * RUN has no trailing slash, and its entries add "/request_count" themselves.
     */
    private const val SQL = "cloudsql.googleapis.com/database"

    // Azure resource types.
    private const val WEB = "Microsoft.Web/sites"
    /**
     * Used as the resource type for the four postgres.* entries; the MySQL entry spells out its
     * own flexibleServers type.
     */
    private const val PG = "Microsoft.DBforPostgreSQL/flexibleServers"

    /** CloudWatch signals; scale turns a raw value into the display unit. */
    private val AWS = listOf(

        // ---- traffic: how much came in ----
        aws("lb.requests", "Requests", "traffic", ALB, "RequestCount", "Sum", listOf("LoadBalancer"), "requests", "awselb", whyMissing = IDLE),
        aws("apigateway.requests", "Requests", "traffic", APIGW, "Count", "Sum", listOf("ApiName"), "requests", "awsapigateway", whyMissing = IDLE),
        aws("apigatewayv2.requests", "Requests", "traffic", APIGW, "Count", "Sum", listOf("ApiId"), "requests", "awsapigateway", whyMissing = IDLE),
        aws("lambda.invocations", "Invocations", "traffic", LAMBDA, "Invocations", "Sum", listOf("FunctionName"), "invocations", "awslambda", whyMissing = "published only for a function invoked in the window"),
        aws("cloudfront.requests", "Requests", "traffic", "AWS/CloudFront", "Requests", "Sum", listOf("DistributionId", "Region"), "requests", "awscloudfront", region = "us-east-1", fixed = mapOf("Region" to "Global"), whyMissing = IDLE),
        aws("sqs.sent", "Messages sent", "traffic", "AWS/SQS", "NumberOfMessagesSent", "Sum", listOf("QueueName"), "messages", "awssqs", whyMissing = SQS_IDLE),
        aws("sqs.received", "Messages received", "traffic", "AWS/SQS", "NumberOfMessagesReceived", "Sum", listOf("QueueName"), "messages", "awssqs", whyMissing = SQS_IDLE),

        // ---- errors: what went wrong ----
        aws("lb.target_5xx", "Target 5XX", "errors", ALB, "HTTPCode_Target_5XX_Count", "Sum", listOf("LoadBalancer"), "responses", "awselb", whyMissing = ONLY_WHEN),
        aws("lb.elb_5xx", "Load balancer 5XX", "errors", ALB, "HTTPCode_ELB_5XX_Count", "Sum", listOf("LoadBalancer"), "responses", "awselb", whyMissing = ONLY_WHEN),
        aws("lb.target_4xx", "Target 4XX", "errors", ALB, "HTTPCode_Target_4XX_Count", "Sum", listOf("LoadBalancer"), "responses", "awselb", whyMissing = ONLY_WHEN),
        aws("apigateway.5xx", "5XX", "errors", APIGW, "5XXError", "Sum", listOf("ApiName"), "responses", "awsapigateway", whyMissing = IDLE),
        aws("apigateway.4xx", "4XX", "errors", APIGW, "4XXError", "Sum", listOf("ApiName"), "responses", "awsapigateway", whyMissing = IDLE),
        aws("lambda.errors", "Errors", "errors", LAMBDA, "Errors", "Sum", listOf("FunctionName"), "errors", "awslambda", whyMissing = IDLE),
        aws("lambda.throttles", "Throttles", "errors", LAMBDA, "Throttles", "Sum", listOf("FunctionName"), "throttles", "awslambda", whyMissing = IDLE),

        // ---- latency: how long it took, shown to the user in milliseconds ----
        aws("lb.response_time_p99", "Response time p99", "latency", ALB, "TargetResponseTime", "p99", listOf("LoadBalancer"), "ms", "awselb", scale = 1_000.0, whyMissing = IDLE),
        aws("apigateway.latency_p99", "Latency p99", "latency", APIGW, "Latency", "p99", listOf("ApiName"), "ms", "awsapigateway", whyMissing = IDLE),
        aws("lambda.duration_p99", "Duration p99", "latency", LAMBDA, "Duration", "p99", listOf("FunctionName"), "ms", "awslambda", whyMissing = IDLE),
        aws("rds.read_latency", "Read latency", "latency", RDS, "ReadLatency", "Average", listOf("DBInstanceIdentifier"), "ms", "awsrds", scale = 1_000.0),
        aws("rds.write_latency", "Write latency", "latency", RDS, "WriteLatency", "Average", listOf("DBInstanceIdentifier"), "ms", "awsrds", scale = 1_000.0),

        // ---- load: how full the thing is ----
        aws("rds.cpu_pct", "CPU utilization", "load", RDS, "CPUUtilization", "Average", listOf("DBInstanceIdentifier"), "%", "awsrds"),
        aws("rds.connections", "DB connections", "load", RDS, "DatabaseConnections", "Average", listOf("DBInstanceIdentifier"), "connections", "awsrds"),
        aws("rds.freeable_memory", "Freeable memory", "load", RDS, "FreeableMemory", "Minimum", listOf("DBInstanceIdentifier"), "MiB", "awsrds", scale = 1.0 / (1024 * 1024)),
        aws("rds.free_storage", "Free storage", "load", RDS, "FreeStorageSpace", "Minimum", listOf("DBInstanceIdentifier"), "GiB", "awsrds", scale = 1.0 / (1024.0 * 1024 * 1024)),
        aws("rds.load", "DB load (sessions)", "load", RDS, "DBLoad", "Average", listOf("DBInstanceIdentifier"), "sessions", "awsrds", whyMissing = "published with Database Insights or Performance Insights on"),
        aws("ec2.cpu_pct", "CPU utilization", "load", "AWS/EC2", "CPUUtilization", "Average", listOf("InstanceId"), "%", "awsec2"),
        aws("ecs.cpu_pct", "CPU utilization", "load", "AWS/ECS", "CPUUtilization", "Average", listOf("ClusterName", "ServiceName"), "%", "awsecs"),
        aws("ecs.memory_pct", "Memory utilization", "load", "AWS/ECS", "MemoryUtilization", "Average", listOf("ClusterName", "ServiceName"), "%", "awsecs"),
        aws("lambda.concurrent", "Concurrent executions", "load", LAMBDA, "ConcurrentExecutions", "Maximum", listOf("FunctionName"), "executions", "awslambda", whyMissing = IDLE),
        aws("sqs.visible", "Messages waiting", "load", "AWS/SQS", "ApproximateNumberOfMessagesVisible", "Maximum", listOf("QueueName"), "messages", "awssqs", whyMissing = SQS_IDLE),
        aws("sqs.oldest_age", "Oldest message age", "load", "AWS/SQS", "ApproximateAgeOfOldestMessage", "Maximum", listOf("QueueName"), "s", "awssqs", whyMissing = SQS_IDLE),
        aws("cache.cpu_pct", "Engine CPU", "load", "AWS/ElastiCache", "EngineCPUUtilization", "Average", listOf("CacheClusterId"), "%", "awselasticache", whyMissing = "Redis and Valkey only"),
        aws("cache.memory_pct", "Memory used", "load", "AWS/ElastiCache", "DatabaseMemoryUsagePercentage", "Maximum", listOf("CacheClusterId"), "%", "awselasticache", whyMissing = "Redis and Valkey only"),
        aws("dynamodb.read_units", "Read capacity used", "load", "AWS/DynamoDB", "ConsumedReadCapacityUnits", "Sum", listOf("TableName"), "units", "awsdynamodb", whyMissing = IDLE),
        aws("dynamodb.write_units", "Write capacity used", "load", "AWS/DynamoDB", "ConsumedWriteCapacityUnits", "Sum", listOf("TableName"), "units", "awsdynamodb", whyMissing = IDLE),
    )

    /**
     * Fixes the provider tag to "aws" and packs the CloudWatch query parts into AwsMetric;
     * everything else passes straight into Signal. Scale acts as a multiplier into the unit
     * column. TargetResponseTime 0.25 with scale 1000 shows as 250 ms. FreeableMemory 536870912
     * times 1/(1024*1024) shows as 512 MiB. Entries that omit scale keep 1.0 and show the raw
     * value. Region stays null except for CloudFront, which pins "us-east-1". Fixed supplies
     * constant values for dimensions listed in dimensions, as CloudFront's Region = "Global", so
     * those values need not come from the resource.
     */
    private fun aws(
        id: String, label: String, kind: String, namespace: String, metric: String, stat: String,
        dimensions: List<String>, unit: String, icon: String, scale: Double = 1.0,
        region: String? = null, fixed: Map<String, String> = emptyMap(), whyMissing: String? = null,
    ) = Signal(id, label, kind, unit, icon, stat, AwsMetric(namespace, metric, dimensions, region, fixed), "aws", scale, whyMissing)

    /** Cloud Monitoring signals. */
    private val GCP = listOf(

        // ---- traffic ----
        gcp("run.requests", "Requests", "traffic", "$RUN/request_count", "service_name", "Sum", "ALIGN_DELTA", "requests", "gcpcloudrun", reducer = "REDUCE_SUM", whyMissing = IDLE),
        gcp("functions.executions", "Executions", "traffic", "cloudfunctions.googleapis.com/function/execution_count", "function_name", "Sum", "ALIGN_DELTA", "executions", "gcpcloudfunctions", reducer = "REDUCE_SUM", whyMissing = IDLE),
        gcp("glb.requests", "Requests", "traffic", "loadbalancing.googleapis.com/https/request_count", "url_map_name", "Sum", "ALIGN_DELTA", "requests", "gcploadbalancing", reducer = "REDUCE_SUM", whyMissing = IDLE),
        gcp("pubsub.published", "Messages published", "traffic", "pubsub.googleapis.com/topic/send_message_operation_count", "topic_id", "Sum", "ALIGN_DELTA", "messages", "gcppubsub", reducer = "REDUCE_SUM", whyMissing = IDLE),

        // ---- errors: what went wrong ----
        gcp("run.5xx", "5XX", "errors", "$RUN/request_count", "service_name", "Sum", "ALIGN_DELTA", "responses", "gcpcloudrun", reducer = "REDUCE_SUM", filter = "metric.labels.response_code_class = \"5xx\"", whyMissing = ONLY_WHEN),
        gcp("run.4xx", "4XX", "errors", "$RUN/request_count", "service_name", "Sum", "ALIGN_DELTA", "responses", "gcpcloudrun", reducer = "REDUCE_SUM", filter = "metric.labels.response_code_class = \"4xx\"", whyMissing = ONLY_WHEN),
        gcp("functions.errors", "Failed executions", "errors", "cloudfunctions.googleapis.com/function/execution_count", "function_name", "Sum", "ALIGN_DELTA", "executions", "gcpcloudfunctions", reducer = "REDUCE_SUM", filter = "NOT metric.labels.status = \"ok\"", whyMissing = ONLY_WHEN),

        // ---- latency ----
        gcp("run.latency_p99", "Latency p99", "latency", "$RUN/request_latencies", "service_name", "p99", "ALIGN_DELTA", "ms", "gcpcloudrun", reducer = "REDUCE_PERCENTILE_99", whyMissing = IDLE),
        gcp("glb.latency_p99", "Latency p99", "latency", "loadbalancing.googleapis.com/https/total_latencies", "url_map_name", "p99", "ALIGN_DELTA", "ms", "gcploadbalancing", reducer = "REDUCE_PERCENTILE_99", whyMissing = IDLE),

        // ---- load ----
        gcp("run.instances", "Instances", "load", "$RUN/container/instance_count", "service_name", "Average", "ALIGN_MEAN", "instances", "gcpcloudrun", reducer = "REDUCE_SUM"),
        gcp("sql.cpu_pct", "CPU utilization", "load", "$SQL/cpu/utilization", "database_id", "Average", "ALIGN_MEAN", "%", "gcpcloudsql", scale = 100.0),
        gcp("sql.memory_pct", "Memory utilization", "load", "$SQL/memory/utilization", "database_id", "Average", "ALIGN_MEAN", "%", "gcpcloudsql", scale = 100.0),
        gcp("sql.disk_pct", "Disk utilization", "load", "$SQL/disk/utilization", "database_id", "Maximum", "ALIGN_MAX", "%", "gcpcloudsql", scale = 100.0),
        gcp("sql.connections", "Connections", "load", "$SQL/network/connections", "database_id", "Average", "ALIGN_MEAN", "connections", "gcpcloudsql"),
        gcp("gce.cpu_pct", "CPU utilization", "load", "compute.googleapis.com/instance/cpu/utilization", "instance_id", "Average", "ALIGN_MEAN", "%", "gcpcomputeengine", scale = 100.0),
        gcp("memorystore.memory_pct", "Memory used", "load", "redis.googleapis.com/stats/memory/usage_ratio", "instance_id", "Maximum", "ALIGN_MAX", "%", "gcpmemorystore", scale = 100.0),
        gcp("pubsub.undelivered", "Messages waiting", "load", "pubsub.googleapis.com/subscription/num_undelivered_messages", "subscription_id", "Maximum", "ALIGN_MAX", "messages", "gcppubsub"),
    )

    /**
     * Fixes the provider tag to "gcp" and packs the Cloud Monitoring query parts into GcpMetric.
     * Type is the full metric type and resourceLabel names the resource label that identifies one
     * resource. Aligner and reducer are the per-series alignment and cross-series reduction, and
     * filter is an extra metric-label clause. Several signals share one type and differ only by
     * filter: run.requests, run.5xx and run.4xx all read request_count, and the 5xx one keeps only
     * response_code_class "5xx". Utilization types carry scale 100, so a ratio of 0.42 shows as 42
     * %. Entries that give no reducer or filter leave them null.
     */
    private fun gcp(
        id: String, label: String, kind: String, type: String, resourceLabel: String, stat: String,
        aligner: String, unit: String, icon: String, reducer: String? = null, filter: String? = null,
        scale: Double = 1.0, whyMissing: String? = null,
    ) = Signal(id, label, kind, unit, icon, stat, GcpMetric(type, resourceLabel, aligner, reducer, filter), "gcp", scale, whyMissing)

    /** Azure Monitor signals. */
    private val AZURE = listOf(

        // ---- traffic ----
        azure("web.requests", "Requests", "traffic", WEB, "Requests", "Total", "requests", "azureappservice", whyMissing = IDLE),
        azure("appgw.requests", "Requests", "traffic", "Microsoft.Network/applicationGateways", "TotalRequests", "Total", "requests", "azureloadbalancer", whyMissing = IDLE),
        azure("frontdoor.requests", "Requests", "traffic", "Microsoft.Cdn/profiles", "RequestCount", "Total", "requests", "azurefrontdoor", whyMissing = IDLE),
        azure("apim.requests", "Requests", "traffic", "Microsoft.ApiManagement/service", "Requests", "Total", "requests", "azureapimanagement", whyMissing = IDLE),
        azure("containerapps.requests", "Requests", "traffic", "Microsoft.App/containerApps", "Requests", "Total", "requests", "azurecontainerapps", whyMissing = IDLE),
        azure("servicebus.incoming", "Messages in", "traffic", "Microsoft.ServiceBus/namespaces", "IncomingMessages", "Total", "messages", "azureservicebus", whyMissing = IDLE),

        // ---- errors ----
        azure("web.5xx", "5XX", "errors", WEB, "Http5xx", "Total", "responses", "azureappservice", whyMissing = ONLY_WHEN),
        azure("web.4xx", "4XX", "errors", WEB, "Http4xx", "Total", "responses", "azureappservice", whyMissing = ONLY_WHEN),
        azure("appgw.failed", "Failed requests", "errors", "Microsoft.Network/applicationGateways", "FailedRequests", "Total", "requests", "azureloadbalancer", whyMissing = ONLY_WHEN),

        // ---- latency ----
        azure("web.response_time", "Response time", "latency", WEB, "HttpResponseTime", "Average", "ms", "azureappservice", scale = 1_000.0, whyMissing = IDLE),

        // ---- load ----
        // The Flexible Server.
        azure("postgres.cpu_pct", "CPU utilization", "load", PG, "cpu_percent", "Average", "%", "azurepostgresql"),
        azure("postgres.memory_pct", "Memory utilization", "load", PG, "memory_percent", "Average", "%", "azurepostgresql"),
        azure("postgres.connections", "Active connections", "load", PG, "active_connections", "Average", "connections", "azurepostgresql"),
        azure("postgres.storage_pct", "Storage used", "load", PG, "storage_percent", "Maximum", "%", "azurepostgresql"),
        azure("mysql.cpu_pct", "CPU utilization", "load", "Microsoft.DBforMySQL/flexibleServers", "cpu_percent", "Average", "%", "azuremysql"),
        azure("redis.cpu_pct", "Server load", "load", "Microsoft.Cache/redis", "serverLoad", "Maximum", "%", "azureredis"),
        azure("redis.memory_pct", "Memory used", "load", "Microsoft.Cache/redis", "usedmemorypercentage", "Maximum", "%", "azureredis"),
        azure("cosmos.ru_pct", "Normalized RU used", "load", "Microsoft.DocumentDB/databaseAccounts", "NormalizedRUConsumption", "Maximum", "%", "azurecosmosdb"),
        azure("vm.cpu_pct", "CPU utilization", "load", "Microsoft.Compute/virtualMachines", "Percentage CPU", "Average", "%", "azurevm"),
        // The plan, not the site.
        azure("plan.cpu_pct", "CPU utilization", "load", "Microsoft.Web/serverfarms", "CpuPercentage", "Average", "%", "azureappserviceplan"),
    )

    /**
     * Fixes the provider tag to "azure". It uses the aggregation twice: AzureMetric keeps the name
     * as written for the query, while the Signal's statistic is renamed so it matches the AWS and
     * GCP entries. A "Total" entry such as web.requests therefore stores "Sum" as its statistic
     * and "Total" in AzureMetric. Average and Maximum pass through unchanged. The response-time
     * entry scales by 1000, so 0.12 shows as 120 ms.
     */
    private fun azure(
        id: String, label: String, kind: String, resourceType: String, metric: String,
        aggregation: String, unit: String, icon: String, scale: Double = 1.0,
        whyMissing: String? = null,
    ) = Signal(
        id, label, kind, unit, icon,
        // Azure's Total is the Sum statistic.
        if (aggregation == "Total") "Sum" else aggregation,
        AzureMetric(resourceType, metric, aggregation), "azure", scale, whyMissing,
    )

    /** Every signal, on every provider. */
    val ALL: List<Signal> = AWS + GCP + AZURE

    /**
     * Declared after ALL on purpose, because object properties initialize top to bottom; placed
     * above ALL it would read it before assignment and fail at load. associateBy keeps the last
     * entry for a repeated id. If an id were ever duplicated, find would return the later
     * provider's signal (Azure over GCP over AWS) while ALL still holds both.
     */
    private val BY_ID = ALL.associateBy { it.id }

    /** The provider's signals of a kind, or those whose id starts with the name; null when no id matches. */
    fun group(name: String, provider: String = "aws"): List<Signal>? {
        // The provider is compared exactly, without lowercasing, unlike name. An unknown or
        // differently cased provider leaves this empty, so kind names then yield an empty list and
        // prefixes yield null.
        val mine = ALL.filter { it.provider == provider }
        // The name is lowercased, so "RDS" and "Errors" behave like "rds" and "errors". "requests"
        // is an alias for the traffic kind. Kind names always return a list, possibly empty, and
        // never null. Any other name is treated as an id prefix with the dot appended. For
        // example, "lb" matches lb.requests and lb.target_5xx, but "l" matches nothing and
        // "lambda" never picks up lb.*. A full id such as "lb.requests" becomes "lb.requests." and
        // returns null. Results keep catalogue order, so "rds" lists the latency entries before
        // the load entries.
        return when (val n = name.lowercase()) {
            "traffic", "requests" -> mine.filter { it.kind == "traffic" }
            "errors", "latency", "load" -> mine.filter { it.kind == n }
            else -> mine.filter { it.id.startsWith("$n.") }.ifEmpty { null }
        }
    }

    /**
     * An exact, case-sensitive match across every provider, with no provider filter. Unknown ids
     * return null. Because ids carry a service prefix, the same label on two providers never
     * collides here.
     */
    fun find(id: String): Signal? = BY_ID[id]

    /** Lists the signal ids, grouped by provider and kind. */
    fun describe(provider: String? = null): String =
        ALL.filter { provider == null || it.provider == provider }
            .groupBy { "${it.provider} ${it.kind}" }
            .entries.joinToString("; ") { (kind, all) -> "$kind: ${all.joinToString { it.id }}" }
}
