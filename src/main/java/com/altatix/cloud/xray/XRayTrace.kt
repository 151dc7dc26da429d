/*
 * Pairs a trace id with its segments, each kept as a plain string.
 */
package com.altatix.cloud.xray

data class XRayTrace(val id: String, val segments: List<String>)
