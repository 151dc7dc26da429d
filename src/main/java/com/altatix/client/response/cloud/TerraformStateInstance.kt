package com.altatix.client.response.cloud

/** One instance of a Terraform resource: its index [key], its [id] and its attributes, secrets hidden. */
data class TerraformStateInstance(
    val key: String?,
    val id: String?,
    val identifiers: Map<String, String>,
)
