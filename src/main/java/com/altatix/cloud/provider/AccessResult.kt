package com.altatix.cloud.provider

// Outcome of probing whether a given service is reachable for a connection. [state] is one of
// ALLOWED, DENIED, NOT_ENABLED, FAILED; [detail] optionally explains it.
data class AccessResult(val state: String, val detail: String? = null) {
  companion object {
    const val ALLOWED = "allowed"
    const val DENIED = "denied"
    const val NOT_ENABLED = "not-enabled"
    const val FAILED = "failed"
    val allowed = AccessResult(ALLOWED)
  }
}
