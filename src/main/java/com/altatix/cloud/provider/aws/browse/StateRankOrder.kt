package com.altatix.cloud.provider.aws.browse

import com.altatix.client.response.cloud.CloudResourceResponse

// Orders resources by the rank of their state; states missing from RANK count as 9.
class StateRankOrder : Comparator<CloudResourceResponse> {
    override fun compare(a: CloudResourceResponse, b: CloudResourceResponse): Int =
        compareValues(EcsBrowse.RANK[a.state] ?: 9, EcsBrowse.RANK[b.state] ?: 9)
}
