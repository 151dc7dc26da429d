package com.altatix.cloud.kube

import com.altatix.client.response.kube.KubeConditionResponse
import com.altatix.client.response.kube.KubeContainerResponse
import com.altatix.client.response.kube.KubeDescribeResponse
import com.altatix.client.response.kube.KubeObjectResponse
import com.altatix.cloud.CloudException
import com.altatix.cloud.provider.Redaction
import io.fabric8.kubernetes.api.model.GenericKubernetesResource
import io.fabric8.kubernetes.api.model.ObjectMeta
import io.fabric8.kubernetes.client.KubernetesClient
import java.net.HttpURLConnection

/**
 * `describe` for one object, in the manner of kubectl: the object itself, its `Conditions`, its
 * `Events`, its containers, the pods its selector matches and a redacted YAML copy of the manifest,
 * assembled into one [KubeDescribeResponse]. Everything comes from the object's own spec and
 * status, so there is one builder for every supported kind rather than one per kind.
 */
object KubeDescribe {

  fun describe(
    client: KubernetesClient,
    context: String,
    kind: KubeKind,
    name: String,
    namespace: String?,
    now: Long,
  ): KubeDescribeResponse {
    val typed = client.genericKubernetesResources(kind.apiVersion, kind.kind)
    val resource = if (kind.namespaced) {
      // A missing namespace falls back to "default". The pod and event lookups below do the same,
      // so all three stay in step.
      typed.inNamespace(namespace ?: "default").withName(name)
    } else {
      typed.withName(name)
    }
    val found = resource.get()
      ?: throw CloudException(HttpURLConnection.HTTP_NOT_FOUND, "There is no ${kind.kind} $name${namespace?.let { " in $it" } ?: ""}.")
    val o = plain(found)
    val meta = KubeRows.map(o["metadata"])
    val spec = KubeRows.map(o["spec"])
    val status = KubeRows.map(o["status"])

    val item = KubeRows.row(kind, o)
    val conditions = KubeRows.list(status["conditions"]).map(KubeRows::map).map {
      KubeConditionResponse(
        type = KubeRows.str(it["type"]).orEmpty(),
        status = KubeRows.str(it["status"]).orEmpty(),
        reason = KubeRows.str(it["reason"]),
        message = KubeRows.str(it["message"]),
        lastTransitionTime = KubeRows.str(it["lastTransitionTime"]) ?: KubeRows.str(it["lastHeartbeatTime"]),
      )
    }
    val events = events(client, kind, name, namespace)
    // Any kind with a selector, other than a Pod itself, also lists the pods that selector matches.
    val pods = if (item.selector.isEmpty() || kind.kind == "Pod") {
      emptyList()
    } else {
      client.genericKubernetesResources("v1", "Pod")
        .inNamespace(namespace ?: "default")
        .withLabels(item.selector)
        .list()
        .items
        .map { KubeRows.row(KubeKinds.of("pods")!!, plain(it)) }
        .sortedWith(NameOrder())
    }
    // Only the first owner reference is shown, whether or not it is the controller. For example:
    // "ReplicaSet/web-5d9f".
    val owner = KubeRows.list(meta["ownerReferences"]).map(KubeRows::map).firstOrNull()?.let { "${it["kind"]}/${it["name"]}" }
    return KubeDescribeResponse(
      context = context,
      object_ = item,
      labels = KubeRows.labels(meta["labels"]),
      owner = owner,
      conditions = conditions,
      containers = containers(kind, spec, status),
      events = events,
      pods = pods,
      rawYaml = KubeYaml.write(hidden(o)),
      generatedAt = now,
    )
  }

  /**
   * kubectl's `describe` tail: the events whose involved object has this name and kind, found with
   * a server-side field selector.
   */
  private fun events(client: KubernetesClient, kind: KubeKind, name: String, namespace: String?): List<KubeObjectResponse> {
    val events = client.genericKubernetesResources("v1", "Event")
    // Cluster-scoped objects have their events in no fixed namespace, so every namespace is
    // searched.
    val scoped = if (kind.namespaced) events.inNamespace(namespace ?: "default") else events.inAnyNamespace()
    return scoped
      .withField("involvedObject.name", name)
      .withField("involvedObject.kind", kind.kind)
      .list()
      .items
      .map { KubeRows.row(KubeKinds.of("events")!!, plain(it)) }
      .sortedWith(NewestFirst())
  }

  private fun containers(kind: KubeKind, spec: Map<String, Any?>, status: Map<String, Any?>): List<KubeContainerResponse> {
    // Workloads carry their containers one level down, under the pod template.
    val podSpec = if (kind.kind == "Pod") {
      spec
    } else {
      // This is a Deployment-style `template`, falling back to a CronJob's
      // `jobTemplate.spec.template`. If neither exists, the pod spec is empty and no containers
      // are listed.
      KubeRows.map(KubeRows.map(spec["template"])["spec"]).ifEmpty {
        KubeRows.map(KubeRows.map(KubeRows.map(KubeRows.map(spec["jobTemplate"])["spec"])["template"])["spec"])
      }
    }
    // A container that never started has no status at all - it still gets a row, with no state.
    val statuses = (KubeRows.list(status["containerStatuses"]) + KubeRows.list(status["initContainerStatuses"]))
      .map(KubeRows::map).associateBy { KubeRows.str(it["name"]) }

    fun one(c: Map<String, Any?>, init: Boolean): KubeContainerResponse {
      val name = KubeRows.str(c["name"]).orEmpty()
      // Statuses are matched by name. Init statuses are added after regular ones, so when two
      // names collide the init container's status wins.
      val s = statuses[name].orEmpty()
      // The state map holds exactly one key (running/waiting/terminated); take it without naming it.
      val (word, now) = KubeRows.map(s["state"]).entries.firstOrNull()
        ?.let { it.key to KubeRows.map(it.value) } ?: (null to emptyMap())
      val last = KubeRows.map(KubeRows.map(s["lastState"])["terminated"])
      val resources = KubeRows.map(c["resources"])
      return KubeContainerResponse(
        name = name,
        image = KubeRows.str(c["image"]),
        init = init,
        state = word,
        ready = s["ready"] as? Boolean,
        restartCount = (s["restartCount"] as? Number)?.toInt(),
        reason = KubeRows.str(now["reason"]),
        message = KubeRows.str(now["message"]),
        startedAt = KubeRows.str(now["startedAt"]),
        lastTerminationReason = KubeRows.str(last["reason"]),
        lastExitCode = (last["exitCode"] as? Number)?.toInt(),
        lastFinishedAt = KubeRows.str(last["finishedAt"]),
        requests = KubeRows.labels(resources["requests"]),
        limits = KubeRows.labels(resources["limits"]),
        ports = KubeRows.list(c["ports"]).map(KubeRows::map).map { "${it["containerPort"]}/${it["protocol"] ?: "TCP"}${KubeRows.str(it["name"])?.let { n -> " ($n)" } ?: ""}" },
        envVars = KubeRows.list(c["env"]).size + KubeRows.list(c["envFrom"]).size,
      )
    }
    // Init containers come first, in spec order, followed by regular containers.
    return KubeRows.list(podSpec["initContainers"]).map(KubeRows::map).map { one(it, true) } +
      KubeRows.list(podSpec["containers"]).map(KubeRows::map).map { one(it, false) }
  }

  /**
   * Flatten a Fabric8 [GenericKubernetesResource] back to a plain map: apiVersion, kind, a fixed set
   * of metadata fields (empty labels, annotations and owner references left out) and the rest of
   * the object's properties.
   */
  fun plain(o: GenericKubernetesResource): Map<String, Any?> = LinkedHashMap<String, Any?>().apply {
    put("apiVersion", o.apiVersion)
    put("kind", o.kind)
    put("metadata", meta(o.metadata))
    putAll(o.additionalProperties)
  }

  private fun meta(m: ObjectMeta?): Map<String, Any?> {
    // An object without metadata yields an empty map, so the name and labels read from it come out
    // empty.
    m ?: return emptyMap()
    return linkedMapOf<String, Any?>(
      "name" to m.name,
      "namespace" to m.namespace,
      "uid" to m.uid,
      "resourceVersion" to m.resourceVersion,
      "generation" to m.generation,
      "creationTimestamp" to m.creationTimestamp,
      "deletionTimestamp" to m.deletionTimestamp,
      "labels" to m.labels?.takeIf { it.isNotEmpty() },
      "annotations" to m.annotations?.takeIf { it.isNotEmpty() },
      // Owner references keep only apiVersion, kind, name and controller.
      "ownerReferences" to m.ownerReferences?.takeIf { it.isNotEmpty() }?.map {
        mapOf("apiVersion" to it.apiVersion, "kind" to it.kind, "name" to it.name, "controller" to it.controller)
      },
    ).filterValues { it != null }
  }

  /**
   * The same manifest prepared for display: `managedFields` dropped, the
   * `kubectl.kubernetes.io/last-applied-configuration` annotation replaced by a placeholder, the
   * values under a Secret's `data`/`stringData` hidden (the keys stay), and environment *values*
   * hidden. Environment variable *names* stay visible.
   */
  fun hidden(o: Map<String, Any?>): Any? {
    val kind = KubeRows.str(o["kind"])

    fun walk(v: Any?, key: String?): Any? = when (v) {
      is Map<*, *> -> v.mapNotNull { (k, x) ->
        val name = k.toString()
        when {
          // Dropped at every depth, not just under metadata.
          name == "managedFields" -> null
          // The value is a manifest in itself - a second copy of the manifest this view shows.
          name == "kubectl.kubernetes.io/last-applied-configuration" -> name to "\u2039hidden: a copy of the whole manifest\u203a"
          // Applies to any `data` or `stringData` map outside an `env` subtree, not only the top
          // level. The keys stay so the entries can still be counted. A value that is not a map
          // becomes null.
          kind == "Secret" && (name == "data" || name == "stringData") && key == null -> name to
            (x as? Map<*, *>)?.keys?.associate { it.toString() to "\u2039hidden\u203a" }
          // `key` stays "env" for the whole subtree below an `env` key, so every `value` under it
          // is hidden, including ones nested under `valueFrom`. The Secret rule above never fires
          // inside that subtree.
          key == "env" && name == "value" -> name to "\u2039hidden\u203a"
          else -> name to walk(x, if (name == "env") "env" else key)
        }
      }.toMap(LinkedHashMap<String, Any?>())
      is List<*> -> v.map { walk(it, key) }
      else -> v
    }
    return Redaction.clean(walk(o, null), mutableListOf())
  }
}
