package com.altatix.client.response.cloud

/** One output of a Terraform state; a [sensitive] one's value is hidden. */
data class TerraformStateOutput(
    val name: String,
    val value: String,
    val sensitive: Boolean,
)
