/*
 * Sorts object rows by their name alone.
 */
package com.altatix.cloud.kube

import com.altatix.client.response.kube.KubeObjectResponse
import java.util.Comparator

/** Orders objects by name. */
class NameOrder : Comparator<KubeObjectResponse> {
    /**
     * Names compare by character code, so any uppercase letter sorts before every lowercase one.
     */
    override fun compare(a: KubeObjectResponse, b: KubeObjectResponse): Int =
        compareValues(a.name, b.name)
}
