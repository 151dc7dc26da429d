/*
 * Holds the log lines, the group names and an optional next value.
 */
package com.altatix.cloud.logs

import com.altatix.client.response.cloud.CloudLogLineResponse

data class LogsResult(
  val lines: List<CloudLogLineResponse>,
  val groups: List<String>,
  val next: String?,
)
