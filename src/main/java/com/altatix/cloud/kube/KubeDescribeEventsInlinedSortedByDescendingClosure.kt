package com.altatix.cloud.kube

import com.altatix.client.response.kube.KubeObjectResponse
import java.util.Comparator

/** Orders objects by creation time, newest first; a missing time counts as 0. */
class KubeDescribeEventsInlinedSortedByDescendingClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as KubeObjectResponse).createdAt ?: 0L, (a as KubeObjectResponse).createdAt ?: 0L)
}
