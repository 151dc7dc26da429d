package com.altatix.cloud.provider.aws

import software.amazon.awssdk.services.cloudwatch.model.Dimension

// Orders dimensions by name.
class DimensionOrder : Comparator<Dimension> {
    override fun compare(a: Dimension, b: Dimension): Int =
        compareValues(a.name(), b.name())
}
