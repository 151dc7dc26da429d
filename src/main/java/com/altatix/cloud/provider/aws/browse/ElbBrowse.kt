/*
 * Lists the contents of an Elastic Load Balancing v2 load balancer or target group for a browse
 * call, chosen by the call's kind. Each path makes client requests and calls page with the API
 * action name just before each request or fetched page. A load balancer yields its own details
 * plus target groups, each summarised from a per-group health request and sorted worst first,
 * followed by its listeners. A target group yields one entry per registered target, with
 * non-healthy targets ahead of healthy ones.
 */
package com.altatix.cloud.provider.aws.browse

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import com.altatix.cloud.provider.CallFailure
import software.amazon.awssdk.services.elasticloadbalancingv2.ElasticLoadBalancingV2Client
import software.amazon.awssdk.services.elasticloadbalancingv2.model.Action

/** Opens a load balancer or a target group and lists what is inside, with target health. */
object ElbBrowse {

    /** Worst state rises to the top. */
    private val RANK = mapOf("unhealthy" to 0, "degraded" to 1, "no targets" to 2, "healthy" to 3)

    /**
     * Any kind other than the two handled names fails with a 400 CallFailure before any request is
     * made.
     */
    fun browse(client: ElasticLoadBalancingV2Client, call: BrowseCall, page: (String) -> Unit): BrowseResult =
        when (call.kind) {
            "load balancer" -> balancer(client, call, page)
            "target group" -> group(client, call, page)
            else -> throw CallFailure(400, "A ${call.kind} does not open.")
        }

    /** Each target group with its health, worst first, then the listeners. */
    private fun balancer(client: ElasticLoadBalancingV2Client, call: BrowseCall, page: (String) -> Unit): BrowseResult {
        page("elb:DescribeLoadBalancers")
        // first() throws if the response holds no load balancer for the given ARN.
        val lb = client.describeLoadBalancers { it.loadBalancerArns(call.id) }.loadBalancers().first()
        val details = Facts.of(
            "state" to lb.state()?.codeAsString(),
            "type" to lb.typeAsString(),
            "scheme" to lb.schemeAsString(),
            "dns" to lb.dnsName(),
            "vpc" to lb.vpcId(),
            "zones" to lb.availabilityZones().joinToString { it.zoneName() },
            "securityGroups" to lb.securityGroups().joinToString(),
            "created" to lb.createdTime(),
        )

        // The paginator fetches pages lazily, so page is reported once per page as flatMap pulls
        // it. Each listener is named from protocol and port, for example "HTTPS 443".
        val listeners = client.describeListenersPaginator { it.loadBalancerArn(call.id) }
            .flatMap { page("elb:DescribeListeners"); it.listeners() }
            .map { l ->
                CloudResourceResponse(
                    id = l.listenerArn(),
                    name = "${l.protocolAsString()} ${l.port()}",
                    kind = "listener",
                    region = call.region,
                    state = null,
                    details = Facts.of(
                        "action" to l.defaultActions().joinToString { actionLabel(it) },
                        "certificates" to l.certificates().size.takeIf { it > 0 },
                    ),
                )
            }

        // Each target group costs one extra describeTargetHealth request, so the request count
        // grows with the number of groups.
        val groups = client.describeTargetGroupsPaginator { it.loadBalancerArn(call.id) }
            .flatMap { page("elb:DescribeTargetGroups"); it.targetGroups() }
            .map { g ->
                page("elb:DescribeTargetHealth")
                val health = client.describeTargetHealth { it.targetGroupArn(g.targetGroupArn()) }
                    .targetHealthDescriptions()
                // Any state other than "healthy", or a missing health object, counts as not
                // healthy.
                val healthy = health.count { it.targetHealth()?.stateAsString() == "healthy" }
                CloudResourceResponse(
                    id = g.targetGroupArn(),
                    name = g.targetGroupName(),
                    kind = "target group",
                    region = call.region,
                    state = when {
                        // The empty check must come first: with zero targets, healthy ==
                        // health.size would otherwise label the group healthy.
                        health.isEmpty() -> "no targets"
                        healthy == health.size -> "healthy"
                        // For example, 2 healthy of 5 targets falls through to "degraded", shown
                        // as "2/5 healthy".
                        healthy == 0 -> "unhealthy"
                        else -> "degraded"
                    },
                    details = Facts.of(
                        "targets" to "$healthy/${health.size} healthy",
                        "protocol" to "${g.protocolAsString()} ${g.port()}",
                        "type" to g.targetTypeAsString(),
                        "healthCheck" to g.healthCheckPath(),
                    ),
                )
            }
            .sortedBy { RANK[it.state] ?: 9 }

        // Groups come first, ordered by RANK from unhealthy (0) to healthy (3), with any unranked
        // state at 9. Because the sort is stable, ties keep paginator order. Listeners follow in
        // the order they were fetched.
        return BrowseResult(details = details, entries = groups + listeners)
    }

    private fun actionLabel(a: Action): String {
        // Only actions that carry a target group ARN get the arrow suffix; other actions show just
        // their type.
        val to = a.targetGroupArn()?.let { " → ${Facts.tail(it)}" } ?: ""
        return a.typeAsString() + to
    }

    /** Each target with its health state and reason, unhealthy ones first. */
    private fun group(client: ElasticLoadBalancingV2Client, call: BrowseCall, page: (String) -> Unit): BrowseResult {
        page("elb:DescribeTargetHealth")
        // Sorting on a Boolean puts false before true, so every target whose state is not
        // "healthy", including a null state, comes ahead of healthy targets. The stable sort keeps
        // the response order within each side.
        val targets = client.describeTargetHealth { it.targetGroupArn(call.id) }.targetHealthDescriptions()
            .map { t ->
                CloudResourceResponse(
                    id = "${t.target().id()}:${t.target().port()}",
                    name = "${t.target().id()}:${t.target().port()}",
                    kind = "target",
                    region = call.region,
                    state = t.targetHealth()?.stateAsString(),
                    details = Facts.of(
                        "reason" to t.targetHealth()?.reasonAsString(),
                        "description" to t.targetHealth()?.description(),
                        "zone" to t.target().availabilityZone(),
                    ),
                )
            }
            .sortedBy { it.state == "healthy" }
        return BrowseResult(entries = targets)
    }
}
