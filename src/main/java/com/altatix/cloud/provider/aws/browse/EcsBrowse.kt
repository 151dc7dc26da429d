/*
 * Browses Amazon ECS through the AWS SDK and turns what it finds into CloudResourceResponse
 * entries. browse routes on the call's kind. A cluster listing pages ListServices, describes the
 * services in batches and sorts them by derived health. A service view describes the service,
 * collects its running and stopped tasks, describes them in batches, and returns the tasks (newest
 * first) followed by the service's events. Before each request it makes, the code passes that
 * operation's name to the `page` callback.
 */
package com.altatix.cloud.provider.aws.browse

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import com.altatix.cloud.provider.CallFailure
import software.amazon.awssdk.services.ecs.EcsClient
import software.amazon.awssdk.services.ecs.model.DesiredStatus

object EcsBrowse {
  /**
   * Sort order for the cluster listing. Any state not in the map ranks 9 and goes last. DRAINING
   * is uppercase because health passes a non-ACTIVE status through unchanged.
   */
  internal val RANK = mapOf("degraded" to 0, "DRAINING" to 1, "running" to 2)

  /** Route on kind. `page` is told each paged op name: one tick per round trip. */
  fun browse(client: EcsClient, call: BrowseCall, page: (String) -> Unit): BrowseResult =
    when (call.kind) {
      "ECS cluster" -> cluster(client, call.id, call.region, page)
      "ECS service" -> service(client, call, page)
      else -> throw CallFailure(400, "An ECS ${call.kind} does not open.")
    }

  private fun cluster(client: EcsClient, c: String, region: String?, page: (String) -> Unit): BrowseResult {
    val arns = buildList {
      for (p in client.listServicesPaginator { it.cluster(c) }) {
        page("ecs:ListServices")
        addAll(p.serviceArns())
      }
    }
    // DescribeServices takes at most 10 services per call, so 23 ARNs make three calls and three
    // ticks. No ARNs means no call at all.
    val services = arns.chunked(10).flatMap { batch ->
      page("ecs:DescribeServices")
      client.describeServices { it.cluster(c).services(batch) }.services()
    }.map { s ->
      val rollout = s.deployments().find { it.status() == "PRIMARY" }?.rolloutStateAsString()
      // The tasks fact reads like "2/3 running, 1 pending", and pending is added only when it is
      // above zero. launch falls back to the capacity provider names when there is no launch type.
      // deployments appears only when there is more than one.
      CloudResourceResponse(
        id = s.serviceArn(),
        name = s.serviceName(),
        kind = "ECS service",
        region = region,
        state = health(s.status(), s.desiredCount(), s.runningCount()),
        details = Facts.of(
          "tasks" to "${s.runningCount()}/${s.desiredCount()} running" +
            s.pendingCount()?.takeIf { it > 0 }?.let { ", $it pending" }.orEmpty(),
          "rollout" to rollout,
          "taskDefinition" to Facts.tail(s.taskDefinition()),
          "launch" to (s.launchTypeAsString()
            ?: s.capacityProviderStrategy().joinToString { it.capacityProvider() }),
          "deployments" to s.deployments().size.takeIf { it > 1 },
          "cluster" to c,
        ),
      )
    }.sortedBy { RANK[it.state] ?: 9 }
    return BrowseResult(entries = services)
  }

  private fun service(client: EcsClient, call: BrowseCall, page: (String) -> Unit): BrowseResult {
    // An explicit parent wins over parsing the ARN. With neither, the call fails with a 400.
    val c = call.parent ?: clusterOf(call.id)
      ?: throw CallFailure(400, "Say which cluster the ECS service ${call.name ?: call.id} is in.")
    page("ecs:DescribeServices")
    // An empty services list becomes a 404.
    val s = client.describeServices { it.cluster(c).services(call.id) }.services().firstOrNull()
      ?: throw CallFailure(404, "There is no ECS service ${call.name ?: call.id} in $c.")

    // ListTasks takes one desired status each, so ask for both and join.
    val arns = listOf(DesiredStatus.RUNNING, DesiredStatus.STOPPED)
      .flatMap { status ->
        buildList {
          for (p in client.listTasksPaginator {
            it.cluster(c).serviceName(s.serviceName()).desiredStatus(status)
          }) {
            page("ecs:ListTasks")
            addAll(p.taskArns())
          }
        }
      }.distinct()

    // Children are the tasks; the rollout and its events ride along as facts and
    // children of their own.
    val tasks = arns.chunked(100).flatMap { batch ->
      page("ecs:DescribeTasks")
      // DescribeTasks takes at most 100 tasks per call. Tasks are sorted by start time, or
      // creation time if they have not started, and tasks with neither sort last.
      client.describeTasks { it.cluster(c).tasks(batch) }.tasks()
    }.sortedByDescending { it.startedAt() ?: it.createdAt() }.map { t ->
      CloudResourceResponse(
        id = t.taskArn(),
        name = Facts.tail(t.taskArn()) ?: t.taskArn(),
        kind = "task",
        region = call.region,
        state = t.lastStatus(),
        details = Facts.of(
          "health" to t.healthStatusAsString()?.takeIf { it != "UNKNOWN" },
          "started" to t.startedAt(),
          "stopped" to t.stoppedAt(),
          "stoppedReason" to t.stoppedReason(),
          "taskDefinition" to Facts.tail(t.taskDefinitionArn()),
          "cpu" to t.cpu(),
          "memory" to t.memory(),
          "zone" to t.availabilityZone(),
          "containers" to t.containers().joinToString { n ->
            "${n.name()}: ${n.lastStatus()}" +
              n.exitCode()?.let { " (exit $it)" }.orEmpty() +
              n.reason()?.let { " $it" }.orEmpty()
          },
        ),
      )
    }

    // Events carry no state and keep the service's own order after the tasks.
    val events = s.events().map { e ->
      CloudResourceResponse(
        id = e.id(),
        name = e.message(),
        kind = "event",
        region = call.region,
        state = null,
        details = Facts.of("at" to e.createdAt()),
      )
    }

    // Unlike the cluster listing, pending is shown here even when it is zero.
    return BrowseResult(
      details = Facts.of(
        "status" to s.status(),
        "tasks" to "${s.runningCount()}/${s.desiredCount()} running, ${s.pendingCount()} pending",
        "taskDefinition" to Facts.tail(s.taskDefinition()),
        "launch" to s.launchTypeAsString(),
        "deployments" to s.deployments().joinToString { d ->
          "${d.status()} ${Facts.tail(d.taskDefinition())}: " +
            "${d.runningCount()}/${d.desiredCount()}" +
            d.rolloutStateAsString()?.let { " $it" }.orEmpty()
        },
        "loadBalancers" to s.loadBalancers().joinToString { lb ->
          Facts.tail(lb.targetGroupArn()) ?: lb.loadBalancerName()
        },
        "created" to s.createdAt(),
      ),
      entries = tasks + events,
    )
  }

  /**
   * A non-ACTIVE status such as DRAINING is returned as is. A null count counts as 0, so desired 3
   * with running 2 is degraded, and two null counts give running.
   */
  private fun health(status: String, desired: Int?, running: Int?): String =
    when {
      status != "ACTIVE" -> status
      (running ?: 0) < (desired ?: 0) -> "degraded"
      else -> "running"
    }

  /**
   * For an ARN ending ":service/prod/web" the part after the marker splits into ["prod", "web"],
   * giving "prod". An ARN with no cluster segment, or without ":service/" at all, gives null.
   */
  private fun clusterOf(arn: String): String? =
    arn.substringAfter(":service/", "").split('/').takeIf { it.size == 2 }?.first()
}
