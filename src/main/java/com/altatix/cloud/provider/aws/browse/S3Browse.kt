package com.altatix.cloud.provider.aws.browse

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import software.amazon.awssdk.services.s3.S3Client

internal object S3Browse {

    private const val PAGE = 1000

    fun browse(client: S3Client, call: BrowseCall, page: PageCall): BrowseResult {
        val (bucket, prefix) = place(call)
        page("s3:ListObjectsV2")
        val listed = client.listObjectsV2 { r ->
            r.bucket(bucket).delimiter("/").maxKeys(PAGE)
            if (prefix.isNotEmpty()) r.prefix(prefix)
            call.next?.let { r.continuationToken(it) }
        }
        val folders = listed.commonPrefixes().map { p ->
            CloudResourceResponse(
                id = "s3://$bucket/${p.prefix()}",
                name = p.prefix().removePrefix(prefix),
                kind = "folder",
                region = call.region,
                details = Facts.of("bucket" to bucket),
            )
        }
        val objects = listed.contents()
            .filter { it.key() != prefix } // the folder placeholder object is not a row
            .map { o ->
                CloudResourceResponse(
                    id = "s3://$bucket/${o.key()}",
                    name = o.key().removePrefix(prefix),
                    kind = "object",
                    region = null,
                    details = Facts.of(
                        "size" to Facts.bytes(o.size()),
                        "modified" to o.lastModified(),
                        "class" to o.storageClassAsString(),
                    ),
                )
            }
        // The bucket settings are read only on the first page of a bucket-kind call.
        val details = if (call.kind == "bucket" && call.next == null) settings(client, bucket, page) else emptyMap()
        return BrowseResult(details = details, entries = folders + objects, next = listed.nextContinuationToken())
    }

    /**
     * The bucket settings shown above its contents.
     *
     * Five `Get*` reads, each reported through [page] before it runs.
     */
    private fun settings(client: S3Client, bucket: String, page: PageCall): Map<String, String> {
        // Only the read itself is caught, so one unreadable setting comes back as null instead of
        // failing the whole panel; a failure from page still propagates.
        fun <T> read(operation: String, block: () -> T): T? {
            page("s3:$operation")
            return runCatching(block).getOrNull()
        }

        val region = read("GetBucketLocation") {
            // A blank location means us-east-1.
            client.getBucketLocation { it.bucket(bucket) }.locationConstraintAsString()
                .ifBlank { "us-east-1" }
        }
        val versioning = read("GetBucketVersioning") {
            // A bucket never switched on returns a null status.
            client.getBucketVersioning { it.bucket(bucket) }.statusAsString() ?: "never enabled"
        }
        val encryption = read("GetBucketEncryption") {
            // Join every rule's algorithm; mapNotNull skips a rule with no default set.
            client.getBucketEncryption { it.bucket(bucket) }.serverSideEncryptionConfiguration()
                .rules()
                .mapNotNull { it.applyServerSideEncryptionByDefault()?.sseAlgorithmAsString() }
                .joinToString()
        }
        val publicAccessBlock = read("GetPublicAccessBlock") {
            // How many of the four blocks are on.
            val c = client.getPublicAccessBlock { it.bucket(bucket) }.publicAccessBlockConfiguration()
            val on = listOf(c.blockPublicAcls(), c.ignorePublicAcls(), c.blockPublicPolicy(), c.restrictPublicBuckets()).count { it == true }
            if (on == 4) "all blocked" else "$on of 4 blocks on"
        } ?: "not set" // a failed read shows as unset
        val policy = read("GetBucketPolicyStatus") {
            if (client.getBucketPolicyStatus { it.bucket(bucket) }.policyStatus().isPublic) {
                "public"
            } else {
                "not public"
            }
        }
        return Facts.of(
            "region" to region,
            "versioning" to versioning,
            "encryption" to encryption,
            "publicAccessBlock" to publicAccessBlock,
            "policy" to policy,
        )
    }

    /** Place the call on (bucket, prefix), from the best place `call` offers. */
    private fun place(call: BrowseCall): Pair<String, String> {
        val path = call.path ?: if (call.id.startsWith("s3://")) call.id.removePrefix("s3://").substringAfter('/', "") else ""
        val bucket = when {
            call.id.startsWith("s3://") -> call.id.removePrefix("s3://").substringBefore('/')
            call.id.startsWith("arn:aws:s3:::") -> call.id.removePrefix("arn:aws:s3:::")
            else -> call.name ?: call.id
        }
        return bucket to path
    }
}
