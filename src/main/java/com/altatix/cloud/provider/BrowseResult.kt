package com.altatix.cloud.provider

import com.altatix.client.response.cloud.CloudResourceResponse

// The rows returned for a browse call: key–value [details] and/or resource [entries]. [next] is the
// paging token to pass back for the next page (null = last page).
data class BrowseResult(
  val details: Map<String, String> = emptyMap(),
  val entries: List<CloudResourceResponse> = emptyList(),
  val next: String? = null,
  // Optional advisory text to show alongside the result. Null = no note.
  val note: String? = null,
)
