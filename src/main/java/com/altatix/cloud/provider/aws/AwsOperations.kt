package com.altatix.cloud.provider.aws

/**
 * The operations read here, and the refusal to call the rest.
 *
 * That Describe, List and Get are reads is a convention rather than guarantee, so it is only one part of the rule. The
 * other part is a deny-list, because a `GetParameter` is still a read and still hands back a secret. A call that is
 * refused comes back as text that says why.
 */
object AwsOperations {

    /**
     * The services that can be read at all.
     */
    val SERVICES = AwsProbes.TYPED.map { it.service } + AwsCatalog.SERVICES.map { it.probe.service } +
        listOf("apigatewayv2", "sts")

    // A read is named by how it is worded. Nothing else is.
    private val READS = listOf("Describe", "List", "Get")

    // A read that is never made: a secret, a credential, or anything that comes back with one in it.
    private val SECRET = setOf(
        "GetSecretValue", "GetParameter", "GetParameters", "GetParametersByPath",
        "GetPasswordData", "GetConsoleOutput", "GetConsoleScreenshot", "GetLaunchTemplateData",
        "GetFunction", "GetObject", "GetObjectTorrent", "GetObjectAcl",
        "GetAuthorizationToken", "GetDownloadUrlForLayer", "GetSessionToken",
        "GetFederationToken", "GetAccessKeyInfo", "GetRoleCredentials",
        "GetLayerVersion", "GetLayerVersionByArn", "GetDataProtectionPolicy",
        "GetLogRecord", "GetQueryResults", "GetLogEvents",
        "GetDelegatedAdminAccount", "GetRandomPassword", "GetParameterHistory",
        "GetApiKey", "GetApiKeys",
        "GetClusterCredentials", "GetClusterCredentialsWithIAM",
        "GetItem", "GetRecords", "GetShardIterator", "GetQueryRuntimeStatistics",
        // X-Ray trace text.
        "GetTraceSummaries", "GetTraceGraph", "GetRetrievedTracesGraph", "ListRetrievedTraces",
    )

    private val OPERATION = Regex("^[A-Z][A-Za-z0-9]+$")

    /** The reason this call is not made, or null if it may be. */
    fun refusal(service: String, operation: String): String? = when {
        service !in SERVICES ->
            "This app reads ${SERVICES.joinToString()} on AWS; not $service."
        service == "sts" && operation != "GetCallerIdentity" ->
            "Of STS, only GetCallerIdentity is read: the rest hand out credentials."
        !operation.matches(OPERATION) ->
            "$operation is not an operation's name (PascalCase, as the API names it: DescribeDBInstances)."
        READS.none { operation.startsWith(it) } ->
            "$operation is not a read. Only Describe*, List* and Get* operations are called: nothing in the account is changed."
        operation in SECRET ->
            "$operation returns a secret or a credential, so it is never called. Describe what holds it instead."
        else -> null
    }
}
