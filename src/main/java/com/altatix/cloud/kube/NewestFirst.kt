package com.altatix.cloud.kube

import com.altatix.client.response.kube.KubeObjectResponse
import java.util.Comparator

/** Orders objects by creation time, newest first; a missing time counts as 0. */
class NewestFirst : Comparator<KubeObjectResponse> {
    override fun compare(a: KubeObjectResponse, b: KubeObjectResponse): Int =
        compareValues(b.createdAt ?: 0L, a.createdAt ?: 0L)
}
