/*
 * Lists one page of log streams in a CloudWatch log group, at most PAGE per call, ordered by last
 * event time with the newest first. The caller gets the next page by passing the returned token
 * back in as call.next.
 */
package com.altatix.cloud.provider.aws.browse

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import java.time.Instant
import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient
import software.amazon.awssdk.services.cloudwatchlogs.model.OrderBy

// CloudWatch Logs drill-down: log streams under a log group, newest first, paged via nextToken.
object LogsBrowse {
  private const val PAGE = 50

  fun browse(client: CloudWatchLogsClient, call: BrowseCall, page: (String) -> Unit): BrowseResult {
    // For example, an id ending in ":log-group:/app/web:*" gives "/app/web". If the marker is
    // missing, substringAfter returns the whole id.
    val logGroup = call.name
      ?: call.id.substringAfter(":log-group:").removeSuffix(":*") // group name out of the ARN id

    // This is reported once, before the single request.
    page("logs:DescribeLogStreams")
    val res = client.describeLogStreams { b ->
      b.logGroupName(logGroup).orderBy(OrderBy.LAST_EVENT_TIME).descending(true).limit(PAGE)
      // The token is set only when the caller is continuing, so a first call starts at the newest
      // streams.
      call.next?.let(b::nextToken)
    }

    // The stream name stands in as id when the ARN is null. Epoch-millisecond timestamps become
    // Instants, and null stays null.
    val streams = res.logStreams().map { s ->
      CloudResourceResponse(
        id = s.arn() ?: s.logStreamName(),
        name = s.logStreamName(),
        kind = "log stream",
        region = call.region,
        state = null,
        details = Facts.of(
          "lastEvent" to s.lastEventTimestamp()?.let(Instant::ofEpochMilli),
          "firstEvent" to s.firstEventTimestamp()?.let(Instant::ofEpochMilli),
        ),
      )
    }

    // The service's token is passed through unchanged for the next call.
    return BrowseResult(entries = streams, next = res.nextToken())
  }
}
