package com.altatix.client.request.cloud

/**
 * The Terraform state of a root module of the open folder ([dir], the folder itself when null);
 * state kept in S3 is read with [connection].
 */
data class TerraformStateRequest(
    val dir: String? = null,
    val connection: String? = null,
)
