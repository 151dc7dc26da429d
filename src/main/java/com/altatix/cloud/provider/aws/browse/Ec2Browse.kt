/*
 * Serves a browse request for EC2 by choosing a handler from the call's kind, then querying the
 * EC2 client and turning the replies into CloudResourceResponse children plus, for an instance, a
 * map of detail facts. Before each request, or as each page of a paginated listing arrives, the
 * handler passes the matching IAM action name to the page callback. The VPC handler runs four
 * listings that share one vpc-id filter. The instance handler first loads the instance and its
 * status, then lists attached volumes, and looks up security groups only by the IDs the instance
 * carries.
 */
package com.altatix.cloud.provider.aws.browse

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import com.altatix.cloud.provider.CallFailure
import software.amazon.awssdk.services.ec2.Ec2Client
import software.amazon.awssdk.services.ec2.model.Filter
import software.amazon.awssdk.services.ec2.model.IpPermission
import software.amazon.awssdk.services.ec2.model.Tag

/**
 * Opens a VPC or an EC2 instance.
 *
 * A VPC lists its instances, subnets, NAT gateways, and security groups. An
 * instance gets its details, including the system and instance status checks,
 * and lists its volumes and security groups.
 */
object Ec2Browse {

    /**
     * Any kind other than the two exact strings fails with status 400, so a caller must send these
     * spellings, with the same case and spacing.
     */
    fun browse(client: Ec2Client, call: BrowseCall, page: (String) -> Unit): BrowseResult = when (call.kind) {
        "VPC" -> vpc(client, call, page)
        "EC2 instance" -> instance(client, call, page)
        else -> throw CallFailure(400, "An EC2 ${call.kind} does not open.")
    }

    private fun vpc(client: Ec2Client, call: BrowseCall, page: (String) -> Unit): BrowseResult {
        // One filter instance is reused by all four describe calls below, so every listing is
        // limited to the VPC named by call.id.
        val inVpc = Filter.builder().name("vpc-id").values(call.id).build()

        // The paginator fetches pages lazily, and flatMap walks all of them eagerly, so page is
        // called once for each page returned, not once per call.
        val subnets = client.describeSubnetsPaginator { it.filters(inVpc) }
            .flatMap { page("ec2:DescribeSubnets"); it.subnets() }
            .map {
                CloudResourceResponse(
                    it.subnetId(),
                    name(it.tags()) ?: it.subnetId(),
                    "subnet",
                    call.region,
                    it.stateAsString(),
                    Facts.of(
                        "cidr" to it.cidrBlock(),
                        "zone" to it.availabilityZone(),
                        "freeAddresses" to it.availableIpAddressCount(),
                        "public" to it.mapPublicIpOnLaunch(),
                    ),
                )
            }

        // Each reservation can hold several instances, so a second flatMap flattens reservations
        // into a single list of instances.
        val instances = client.describeInstancesPaginator { it.filters(inVpc) }
            .flatMap { page("ec2:DescribeInstances"); it.reservations() }
            .flatMap { it.instances() }
            .map {
                CloudResourceResponse(
                    it.instanceId(),
                    name(it.tags()) ?: it.instanceId(),
                    "EC2 instance",
                    call.region,
                    it.state()?.nameAsString(),
                    Facts.of(
                        "type" to it.instanceTypeAsString(),
                        "subnet" to it.subnetId(),
                        "privateIp" to it.privateIpAddress(),
                        "publicIp" to it.publicIpAddress(),
                    ),
                )
            }

        // The NAT gateway request builder names its filter setter filter, not filters, but it
        // takes the same vpc-id Filter.
        val nats = client.describeNatGatewaysPaginator { it.filter(inVpc) }
            .flatMap { page("ec2:DescribeNatGateways"); it.natGateways() }
            .map {
                CloudResourceResponse(
                    it.natGatewayId(),
                    name(it.tags()) ?: it.natGatewayId(),
                    "NAT gateway",
                    call.region,
                    it.stateAsString(),
                    Facts.of(
                        "subnet" to it.subnetId(),
                        "connectivity" to it.connectivityTypeAsString(),
                        "publicIp" to it.natGatewayAddresses().mapNotNull { a -> a.publicIp() }.joinToString(),
                    ),
                )
            }

        // Security groups have no lifecycle state here, so the status argument is passed as null.
        val groups = client.describeSecurityGroupsPaginator { it.filters(inVpc) }
            .flatMap { page("ec2:DescribeSecurityGroups"); it.securityGroups() }
            .map {
                CloudResourceResponse(
                    it.groupId(),
                    it.groupName(),
                    "security group",
                    call.region,
                    null,
                    Facts.of(
                        "description" to it.description(),
                        "inbound" to rules(it.ipPermissions()),
                    ),
                )
            }

        // The VPC itself gets no details, and children are ordered as instances, then subnets, NAT
        // gateways and security groups.
        return BrowseResult(emptyMap(), instances + subnets + nats + groups)
    }

    private fun instance(client: Ec2Client, call: BrowseCall, page: (String) -> Unit): BrowseResult {
        page("ec2:DescribeInstances")
        // first() throws NoSuchElementException if the reply carries no instance, so an empty
        // response fails the whole browse.
        val instance = client
            .describeInstances { it.instanceIds(call.id) }
            .reservations()
            .flatMap { it.instances() }
            .first()

        page("ec2:DescribeInstanceStatus")
        // includeAllInstances(true) asks for status of instances that are not running as well;
        // firstOrNull leaves both check facts null when no status comes back.
        val status = client
            .describeInstanceStatus { it.instanceIds(call.id).includeAllInstances(true) }
            .instanceStatuses()
            .firstOrNull()

        // Scheduled events become null instead of an empty string when the list is empty;
        // otherwise each event is written as its code followed by its notBefore time.
        val details = Facts.of(
            "state" to instance.state()?.nameAsString(),
            "systemCheck" to status?.systemStatus()?.statusAsString(),
            "instanceCheck" to status?.instanceStatus()?.statusAsString(),
            "scheduledEvents" to status?.events()?.takeIf { it.isNotEmpty() }
                ?.joinToString { "${it.codeAsString()} ${it.notBefore()}" },
            "type" to instance.instanceTypeAsString(),
            "zone" to instance.placement()?.availabilityZone(),
            "privateIp" to instance.privateIpAddress(),
            "publicIp" to instance.publicIpAddress(),
            "image" to instance.imageId(),
            "role" to instance.iamInstanceProfile()?.arn()?.let { Facts.tail(it) },
            "subnet" to instance.subnetId(),
            "vpc" to instance.vpcId(),
            "launched" to instance.launchTime(),
            "platform" to instance.platformDetails(),
        )

        val volumes = client.describeVolumesPaginator {
            // Volumes are found through their attachment records, so only volumes currently
            // attached to this instance are listed.
            it.filters(Filter.builder().name("attachment.instance-id").values(call.id).build())
        }
            .flatMap { page("ec2:DescribeVolumes"); it.volumes() }
            .map {
                CloudResourceResponse(
                    it.volumeId(),
                    name(it.tags()) ?: it.volumeId(),
                    "volume",
                    call.region,
                    it.stateAsString(),
                    Facts.of(
                        "size" to "${it.size()} GiB",
                        "type" to it.volumeTypeAsString(),
                        "iops" to it.iops(),
                        "encrypted" to it.encrypted(),
                        "device" to it.attachments().firstOrNull()?.device(),
                    ),
                )
            }

        val groupIds = instance.securityGroups().map { it.groupId() }
        // The lookup is skipped when the instance has no groups, because DescribeSecurityGroups
        // with no group IDs would list every group in the region.
        val groups = if (groupIds.isEmpty()) {
            emptyList()
        } else {
            page("ec2:DescribeSecurityGroups")
            client.describeSecurityGroups { it.groupIds(groupIds) }.securityGroups()
                .map {
                    CloudResourceResponse(
                        it.groupId(),
                        it.groupName(),
                        "security group",
                        call.region,
                        null,
                        Facts.of(
                            "description" to it.description(),
                            "inbound" to rules(it.ipPermissions()),
                        ),
                    )
                }
        }

        return BrowseResult(details, volumes + groups)
    }

    private fun rules(permissions: List<IpPermission>): String =
        permissions.joinToString("; ") { p ->
            val ports = when {
                // Protocol "-1" stands for all protocols, so the port numbers are ignored.
                p.ipProtocol() == "-1" -> "all"
                p.fromPort() == p.toPort() -> "${p.ipProtocol()} ${p.fromPort()}"
                else -> "${p.ipProtocol()} ${p.fromPort()}-${p.toPort()}"
            }
            // Sources are listed in a fixed order: IPv4 CIDRs, IPv6 CIDRs, referenced group IDs,
            // then prefix list IDs. If there are none, the text reads "from nowhere".
            val from = p.ipRanges().map { it.cidrIp() } +
                p.ipv6Ranges().map { it.cidrIpv6() } +
                p.userIdGroupPairs().map { it.groupId() } +
                p.prefixListIds().map { it.prefixListId() }
            "$ports from ${from.joinToString(", ").ifEmpty { "nowhere" }}"
        }

    // The value of the "Name" tag, unless it is missing or blank.
    private fun name(tags: List<Tag>): String? =
        tags.firstOrNull { it.key() == "Name" }?.value()?.takeIf { it.isNotBlank() }
}
