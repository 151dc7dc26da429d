package com.altatix.cloud.provider

// One service probe on the connection slot. [operation] is the call used to probe the service;
// [group] sorts the probe into a section (default "Other").
data class Probe(
  val service: String,
  val label: String,
  val icon: String?,
  val operation: String,
  val regional: Boolean,
  val group: String = "Other",
)
