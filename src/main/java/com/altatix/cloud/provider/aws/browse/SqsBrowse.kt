/*
 * Turns one SQS queue's attributes into display facts and links it to related queues. browse takes
 * the queue URL from call.id, fetches every attribute, reads the redrive policy with two regexes,
 * resolves the dead-letter target ARN to a URL, and lists queues that send their failures to this
 * one. The page callback receives each API action name before that call is made.
 */
package com.altatix.cloud.provider.aws.browse

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import java.time.Instant
import software.amazon.awssdk.services.sqs.SqsClient
import software.amazon.awssdk.services.sqs.model.QueueAttributeName

object SqsBrowse {
  fun browse(client: SqsClient, call: BrowseCall, page: (String) -> Unit): BrowseResult {
    val url = call.id

    page("sqs:GetQueueAttributes")
    val a = client.getQueueAttributes { it.queueUrl(url).attributeNames(QueueAttributeName.ALL) }.attributesAsStrings()
    // The redrive policy is a JSON string, and group 1 of the match is the target ARN.
    val redrive = a["RedrivePolicy"]?.let { REDRIVE.find(it) }
    val dlqArn = redrive?.groupValues?.get(1)

    // Retention uses integer division, so 345600 seconds shows as "4 days". A delay of "0" is
    // dropped.
    val details = Facts.of(
      "messages" to a["ApproximateNumberOfMessages"],
      "inFlight" to a["ApproximateNumberOfMessagesNotVisible"],
      "delayed" to a["ApproximateNumberOfMessagesDelayed"],
      "visibilityTimeout" to a["VisibilityTimeout"]?.let { "$it s" },
      "retention" to a["MessageRetentionPeriod"]?.toLongOrNull()?.let { "${it / 86400} days" },
      "delay" to a["DelaySeconds"]?.takeUnless { it == "0" }?.let { "$it s" },
      "longPolling" to a["ReceiveMessageWaitTimeSeconds"]?.let { "$it s" },
      "deadLetterQueue" to dlqArn?.substringAfterLast(':'),
      "maxReceives" to MAX_RECEIVE.find(a["RedrivePolicy"].orEmpty())?.groupValues?.get(1),
      "fifo" to a["FifoQueue"],
      "encryption" to when {
        // KMS is checked first, so a queue reporting both settings shows as KMS.
        a["KmsMasterKeyId"] != null -> "KMS"
        a["SqsManagedSseEnabled"] == "true" -> "SQS managed"
        else -> null
      },
      "created" to a["CreatedTimestamp"]?.toLongOrNull()?.let { Instant.ofEpochSecond(it) },
    )

    val dlq = dlqArn?.let { arn ->
      page("sqs:GetQueueUrl")
      // A failed lookup becomes null, so the dead-letter queue is left out of the result.
      runCatching {
        client.getQueueUrl {
          it.queueName(arn.substringAfterLast(':'))
          // The fifth ARN segment is the owning account id
          it.queueOwnerAWSAccountId(arn.split(':')[4])
        }.queueUrl()
      }.getOrNull()?.let {
        CloudResourceResponse(it, arn.substringAfterLast(':'), "queue", call.region, null, Facts.of("role" to "its dead-letter queue"))
      }
    }

    // page is called once for each fetched page of source queues.
    val sources = client.listDeadLetterSourceQueuesPaginator { it.queueUrl(url) }
      .flatMap { page("sqs:ListDeadLetterSourceQueues"); it.queueUrls() }
      .map { CloudResourceResponse(it, it.substringAfterLast('/'), "queue", call.region, null, Facts.of("role" to "sends its failures here")) }

    // A resolved dead-letter queue comes before the source queues.
    return BrowseResult(details, listOfNotNull(dlq) + sources)
  }

  private val REDRIVE = "\"deadLetterTargetArn\"\\s*:\\s*\"([^\"]+)\"".toRegex()
  /**
   * The optional quote matches a count written either as a quoted string or as a bare number.
   */
  private val MAX_RECEIVE = "\"maxReceiveCount\"\\s*:\\s*\"?(\\d+)".toRegex()
}
