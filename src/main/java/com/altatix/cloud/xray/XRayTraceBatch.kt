/*
 * Groups XRayTrace values together with a separate list of unprocessed strings.
 */
package com.altatix.cloud.xray

data class XRayTraceBatch(val traces: List<XRayTrace>, val unprocessed: List<String>)
