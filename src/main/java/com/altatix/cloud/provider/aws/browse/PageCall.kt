package com.altatix.cloud.provider.aws.browse

/** Told the name of each AWS call (`s3:ListObjectsV2`) before it is made. */
internal typealias PageCall = (String) -> Unit
