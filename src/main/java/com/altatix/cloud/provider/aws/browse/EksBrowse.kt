/*
 * Describes one EKS cluster and lists its node groups, Fargate profiles and add-ons, returning the
 * cluster's details plus one entry per child resource. The page callback receives the AWS action
 * name before every request, including each paginated list page and each describe, so a caller can
 * count or log calls. Each child kind is fetched in two phases: all names are collected through
 * the paginator, then one describe call is made per name. Calls run one after another, and SDK
 * exceptions are not caught here.
 */
package com.altatix.cloud.provider.aws.browse

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import software.amazon.awssdk.services.eks.EksClient

object EksBrowse {
    fun browse(client: EksClient, call: BrowseCall, page: (String) -> Unit): BrowseResult {
        // The cluster name comes from call.name, then from Facts.tail(call.id), then from the raw
        // id, and the same name is used for every later request.
        val name = call.name ?: Facts.tail(call.id) ?: call.id
        // page is invoked before the request is sent, so a failed call is still reported.
        page("eks:DescribeCluster")
        val c = client.describeCluster { it.name(name) }.cluster()
        val details = Facts.of(
            "status" to c.statusAsString(),
            "version" to c.version(),
            "platform" to c.platformVersion(),
            "endpoint" to c.endpoint(),
            "publicEndpoint" to c.resourcesVpcConfig()?.endpointPublicAccess(),
            "vpc" to c.resourcesVpcConfig()?.vpcId(),
            "created" to c.createdAt(),
            "issues" to c.health()?.issues()?.joinToString { "${it.codeAsString()}: ${it.message()}" },
        )

        val nodegroupNames = ArrayList<String>()
        // The paginator sends one request per page as forEach advances, so two pages report
        // "eks:ListNodegroups" twice.
        client.listNodegroupsPaginator { it.clusterName(name) }.forEach { resp ->
            page("eks:ListNodegroups")
            nodegroupNames.addAll(resp.nodegroups())
        }
        // Each name costs one DescribeNodegroup call, so five node groups mean five extra
        // requests.
        val groups = nodegroupNames.map { ng ->
            page("eks:DescribeNodegroup")
            val n = client.describeNodegroup { it.clusterName(name).nodegroupName(ng) }.nodegroup()
            // The id falls back to the bare name when no ARN is returned, and "nodes" reads
            // desired (min–max), for example "3 (1–5)".
            CloudResourceResponse(
                id = n.nodegroupArn() ?: ng,
                name = ng,
                kind = "node group",
                region = call.region,
                state = n.statusAsString(),
                details = Facts.of(
                    "nodes" to n.scalingConfig()?.let { "${it.desiredSize()} (${it.minSize()}–${it.maxSize()})" },
                    "instances" to n.instanceTypes().joinToString(),
                    "capacity" to n.capacityTypeAsString(),
                    "ami" to n.amiTypeAsString(),
                    "version" to n.version(),
                    "issues" to n.health()?.issues()?.takeIf { it.isNotEmpty() }
                        ?.joinToString { "${it.codeAsString()}: ${it.message()}" },
                ),
            )
        }

        val fargateNames = ArrayList<String>()
        client.listFargateProfilesPaginator { it.clusterName(name) }.forEach { resp ->
            page("eks:ListFargateProfiles")
            fargateNames.addAll(resp.fargateProfileNames())
        }
        val fargate = fargateNames.map { fp ->
            page("eks:DescribeFargateProfile")
            // Selector namespaces are joined with joinToString's default ", " separator.
            val p = client.describeFargateProfile { it.clusterName(name).fargateProfileName(fp) }.fargateProfile()
            CloudResourceResponse(
                id = p.fargateProfileArn() ?: fp,
                name = fp,
                kind = "Fargate profile",
                region = call.region,
                state = p.statusAsString(),
                details = Facts.of(
                    "namespaces" to p.selectors().joinToString { sel -> sel.namespace() },
                ),
            )
        }

        val addonNames = ArrayList<String>()
        client.listAddonsPaginator { it.clusterName(name) }.forEach { resp ->
            page("eks:ListAddons")
            addonNames.addAll(resp.addons())
        }
        val addons = addonNames.map { an ->
            page("eks:DescribeAddon")
            val d = client.describeAddon { it.clusterName(name).addonName(an) }.addon()
            CloudResourceResponse(
                id = d.addonArn() ?: an,
                name = an,
                kind = "add-on",
                region = call.region,
                state = d.statusAsString(),
                details = Facts.of(
                    "version" to d.addonVersion(),
                    "issues" to d.health()?.issues()?.takeIf { it.isNotEmpty() }
                        ?.joinToString { "${it.codeAsString()}: ${it.message()}" },
                ),
            )
        }

        // Entries keep a fixed order: node groups, then Fargate profiles, then add-ons, each in
        // the order the list calls returned them.
        return BrowseResult(details = details, entries = groups + fargate + addons)
    }
}
