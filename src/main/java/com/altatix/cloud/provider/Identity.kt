package com.altatix.cloud.provider

// The connection's control-plane identity. [account] is the resolved account id; [accountName] a
// friendlier alias when known; [principal] the identity the connection acts as.
data class Identity(
  val account: String,
  val accountName: String? = null,
  val principal: String,
)
