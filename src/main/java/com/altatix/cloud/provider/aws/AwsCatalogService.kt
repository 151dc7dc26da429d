package com.altatix.cloud.provider.aws

import com.altatix.cloud.provider.Probe

/**
 * One AWS catalog service: its availability probe and the listings on offer.
 */
data class AwsCatalogService(
    val probe: Probe,
    val listings: List<AwsListing>,
)
