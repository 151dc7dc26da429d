/*
 * Lists one page of DNS records from a Route 53 hosted zone and turns each record into a
 * CloudResourceResponse. The call's continuation token holds the next record name, type and
 * identifier joined by a NUL character, and is split again to resume listing. The page callback
 * runs before each request.
 */
package com.altatix.cloud.provider.aws.browse

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import software.amazon.awssdk.services.route53.Route53Client

internal object Route53Browse {

    private const val PAGE = 300
    private const val SEP = "\u0000"

    fun browse(client: Route53Client, call: BrowseCall, page: PageCall): BrowseResult {
        // The zone id works with or without the "/hostedzone/" prefix.
        val zone = call.id.removePrefix("/hostedzone/")
        // With no token, every start field is null and the listing begins at the top of the zone.
        val parts = call.next?.split(SEP).orEmpty()
        val startName = parts.getOrNull(0)
        val startType = parts.getOrNull(1)
        val startId = parts.getOrNull(2)
        page("route53:ListResourceRecordSets")
        val answer = client.listResourceRecordSets { r ->
            r.hostedZoneId(zone).maxItems(PAGE.toString())
            if (startName != null) r.startRecordName(startName)
            if (startType != null) r.startRecordType(startType)
            // An empty identifier means the record had none, so it is not sent.
            if (startId != null && startId.isNotEmpty()) r.startRecordIdentifier(startId)
        }
        val records = answer.resourceRecordSets().map { s ->
            val name = s.name()
            val type = s.typeAsString()
            val identifier = s.setIdentifier() ?: ""
            val token = "$name|$type|$identifier"
            // Alias records show their target name. Other records join their values with ", ".
            val value = s.aliasTarget()?.let { "alias → ${it.dnsName()}" }
                ?: s.resourceRecords().joinToString { it.value() }
            CloudResourceResponse(
                id = token,
                name = name,
                kind = "$type record",
                region = null,
                details = Facts.of(
                    "value" to value,
                    "ttl" to s.ttl(),
                    "routing" to s.setIdentifier(),
                ),
            )
        }
        // The next page token joins name, type and identifier with SEP
        val nextToken = if (answer.isTruncated() == true) {
            // A missing identifier becomes "", so the token always has three parts.
            listOf(answer.nextRecordName(), answer.nextRecordTypeAsString(), answer.nextRecordIdentifier() ?: "")
                .joinToString(SEP)
        } else {
            null
        }
        return BrowseResult(entries = records, next = nextToken)
    }
}
