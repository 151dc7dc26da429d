package com.altatix.client.response.cloud

/**
 * A root module's Terraform state: where it was read from ([backend], [location], [foundIn]) and
 * its resources and outputs, with the count of values [hidden]. State that is not readable here
 * comes back with no resources and a [note] saying why.
 */
data class TerraformStateResponse(
    val dir: String,
    val workspace: String,
    val backend: String,
    val location: String?,
    val foundIn: String,
    val serial: Long?,
    val terraformVersion: String?,
    val lineage: String?,
    val resources: List<TerraformStateResource>,
    val outputs: List<TerraformStateOutput>,
    val hidden: Int,
    val note: String?,
)
