package com.altatix.cloud.provider

// A browse call against a provider service. [kind] selects what is browsed; the optional
// fields are set only when that kind needs them. [next] is the paging token of the page to fetch.
data class BrowseCall(
  val service: String,
  val kind: String,
  val id: String,
  val name: String? = null,
  val region: String? = null,
  val parent: String? = null,
  val path: String? = null,
  val next: String? = null,
)
