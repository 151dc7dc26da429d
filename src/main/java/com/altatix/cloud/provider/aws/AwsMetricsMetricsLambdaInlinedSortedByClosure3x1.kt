package com.altatix.cloud.provider.aws

import software.amazon.awssdk.services.cloudwatch.model.Dimension

// Orders dimensions by name.
class AwsMetricsMetricsLambdaInlinedSortedByClosure3x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as Dimension).name(), (b as Dimension).name())
}
