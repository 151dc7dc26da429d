package com.altatix.cloud.provider.aws

/**
 * One catalog entry in provider shape.
 */
data class AwsListing(
    /** The AWS read that lists or describes the resources. */
    val operation: String,
    val items: String,
    /** Singular noun naming the resource type. */
    val kind: String,
    /** Record field naming a row. */
    val id: String,
    /** Defaults to [id]. */
    val name: String = id,
    /** Record field backing the row's state. Optional. */
    val state: String? = null,
    val facts: List<Pair<String, String>> = emptyList(),
    /** Per-service extras needed to read one resource. */
    val params: Map<String, Any?> = emptyMap(),
    val next: String? = null,
    /** Optional named SDK client for the call. */
    val client: String? = null,
)
