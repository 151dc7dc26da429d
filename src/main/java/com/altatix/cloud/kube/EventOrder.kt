package com.altatix.cloud.kube

import com.altatix.client.response.kube.KubeObjectResponse
import java.util.Comparator

/** Orders events by their time, newest first; a missing time comes last. */
class EventOrder : Comparator<KubeObjectResponse> {
    override fun compare(a: KubeObjectResponse, b: KubeObjectResponse): Int =
        compareValues(b.createdAt, a.createdAt)
}
