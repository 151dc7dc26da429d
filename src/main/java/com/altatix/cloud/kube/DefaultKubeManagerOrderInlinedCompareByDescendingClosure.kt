package com.altatix.cloud.kube

import com.altatix.client.response.kube.KubeObjectResponse
import java.util.Comparator

/** Orders events by their time, newest first; a missing time comes last. */
class DefaultKubeManagerOrderInlinedCompareByDescendingClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as KubeObjectResponse).createdAt, (a as KubeObjectResponse).createdAt)
}
