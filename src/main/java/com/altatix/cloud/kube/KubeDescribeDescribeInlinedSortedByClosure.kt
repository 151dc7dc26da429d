package com.altatix.cloud.kube

import com.altatix.client.response.kube.KubeObjectResponse
import java.util.Comparator

/** Orders objects by name. */
class KubeDescribeDescribeInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as KubeObjectResponse).name, (b as KubeObjectResponse).name)
}
