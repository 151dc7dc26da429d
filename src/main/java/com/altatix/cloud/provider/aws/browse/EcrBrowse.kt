/*
 * Turns one page of an ECR repository's images into resource entries, sorted by push time within
 * that page. The service's paging token goes out as `next` and comes back in `call.next` for the
 * following page.
 */
package com.altatix.cloud.provider.aws.browse

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import software.amazon.awssdk.services.ecr.EcrClient

/** ECR repository drill-down: its images, newest pushed first, paged via nextToken. */
internal object EcrBrowse {

    private const val PAGE = 100

    fun browse(client: EcrClient, call: BrowseCall, page: PageCall): BrowseResult {
        // With no name, the repository is whatever follows ":repository/" in the id, e.g. "app"
        // from an ARN ending "repository/app"; an id without that marker is used whole.
        val repository = call.name ?: call.id.substringAfter(":repository/")
        page("ecr:DescribeImages")
        val answer = client.describeImages { r ->
            r.repositoryName(repository).maxResults(PAGE)
            call.next?.let { r.nextToken(it) }
        }
        // Sorting covers only this page's images; an image with no push time sorts last.
        val images = answer.imageDetails().sortedByDescending { it.imagePushedAt() }.map { i ->
            CloudResourceResponse(
                id = i.imageDigest(),
                name = i.imageTags().joinToString().ifEmpty { i.imageDigest().take(19) },
                kind = "image",
                region = call.region,
                state = i.imageScanStatus()?.statusAsString(),
                details = Facts.of(
                    "tags" to i.imageTags().joinToString(),
                    "size" to Facts.bytes(i.imageSizeInBytes()),
                    "pushed" to i.imagePushedAt(),
                    "lastPulled" to i.lastRecordedPullTime(),
                    "findings" to i.imageScanFindingsSummary()?.findingSeverityCountsAsStrings()
                        ?.entries?.joinToString { (severity, count) -> "$severity $count" },
                ),
            )
        }
        // A null token marks the last page.
        return BrowseResult(entries = images, next = answer.nextToken())
    }
}
