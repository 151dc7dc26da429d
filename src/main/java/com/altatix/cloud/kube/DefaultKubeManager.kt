package com.altatix.cloud.kube

import com.altatix.client.observability.KubeTraceBackend
import com.altatix.client.observability.KubeTracingDiagnosis
import com.altatix.client.request.cloud.CloudLogsRequest
import com.altatix.client.request.kube.KubeAddEksRequest
import com.altatix.client.request.kube.KubeDescribeRequest
import com.altatix.client.request.kube.KubeLogsRequest
import com.altatix.client.response.cloud.CloudLogLineResponse
import com.altatix.client.response.cloud.CloudLogsResponse
import com.altatix.client.response.kube.KubeContextResponse
import com.altatix.client.response.kube.KubeDescribeResponse
import com.altatix.client.response.kube.KubeListResponse
import com.altatix.client.response.kube.KubeObjectResponse
import com.altatix.cloud.CloudEnvironment
import com.altatix.cloud.CloudException
import com.altatix.cloud.logs.LogLines
import com.altatix.cloud.provider.Redaction
import com.altatix.cloud.setup.CommandRunner
import com.altatix.cloud.setup.Tools
import io.fabric8.kubernetes.api.model.GenericKubernetesResource
import io.fabric8.kubernetes.api.model.GenericKubernetesResourceList
import io.fabric8.kubernetes.client.KubernetesClient
import io.fabric8.kubernetes.client.KubernetesClientBuilder
import io.fabric8.kubernetes.client.KubernetesClientException
import io.fabric8.kubernetes.client.KubernetesClientTimeoutException
import io.fabric8.kubernetes.client.dsl.AnyNamespaceOperation
import io.fabric8.kubernetes.client.dsl.LogWatch
import io.fabric8.kubernetes.client.dsl.Resource
import java.net.InetAddress
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sts.StsClient

/**
 * Reads Kubernetes clusters, with one client per context and profile.
 *
 * Every read runs on [Dispatchers.IO], because the client is synchronous, and
 * a refused read becomes one status and one sentence.
 *
 * @property now the clock a read, and a log line the API did not stamp, are
 *   stamped with.
 * @property commands runs the `aws` command that adds a cluster to the
 *   kubeconfig. Without it, adding a cluster answers 501.
 */
class DefaultKubeManager internal constructor(
    private val configs: KubeConfigs,
    private val commands: CommandRunner? = null,
    internal val now: () -> Long = KubeClock,
) : KubeManager,
    AutoCloseable {
    /**
     * Built this way, a manager always has a command runner, so addEks never answers 501.
     */
    constructor(environment: CloudEnvironment) : this(KubeConfigs(environment), CommandRunner(Tools(environment)))

    private val clients = ConcurrentHashMap<String, KubernetesClient>()

    /** The contexts the kubeconfig holds. */
    override suspend fun contexts(): List<KubeContextResponse> = runInterruptible(Dispatchers.IO) { configs.contexts() }

    /** Watches one kind of object in a context, through the given profile. */
    override fun watch(
        context: String,
        kind: String,
        namespace: String?,
        profile: String?,
    ): Flow<KubeListResponse> =
        callbackFlow(KindWatch(kind, this, context, profile, namespace)).flowOn(Dispatchers.IO)

    /**
     * A cluster-wide kind as it is; a namespaced one in every namespace when
     * none is named, else in the one named.
     */
    internal fun scoped(
        target: KubernetesClient,
        kind: KubeKind,
        namespace: String?,
    ): AnyNamespaceOperation<GenericKubernetesResource, GenericKubernetesResourceList, Resource<GenericKubernetesResource>> =
        target.genericKubernetesResources(kind.apiVersion, kind.kind).let {
            // A cluster-wide kind ignores the namespace.
            if (!kind.namespaced) it else if (namespace.isNullOrBlank()) it.inAnyNamespace() else it.inNamespace(namespace)
        }

    /** The detail of one object. */
    override suspend fun describe(
        request: KubeDescribeRequest,
    ): KubeDescribeResponse {
        val kind =
            KubeKinds.of(request.kind)
                ?: throw CloudException(400, "There is no kind ${request.kind} here.")
        return read(request.context, request.profile) {
            KubeDescribe.describe(it, request.context, kind, request.name, request.namespace, now())
        }
    }

    /**
     * Adds one EKS cluster to the kubeconfig through `aws eks update-kubeconfig`,
     * and answers the contexts with the new one in them. The cluster's name,
     * its region and the profile are checked before anything runs, and the
     * clients kept for that cluster are dropped afterwards.
     */
    override suspend fun addEks(
        request: KubeAddEksRequest,
    ): List<KubeContextResponse> {
        val shell =
            commands ?: throw CloudException(
                501,
                "Adding a cluster needs the aws command, which this build cannot run.",
            )
        // NAME needs a letter or digit first, so no value passed to aws can begin with "-" and be
        // read as an option.
        if (!NAME.matches(request.cluster)) {
            throw CloudException(400, "${request.cluster} is not an EKS cluster's name.")
        }
        if (!REGION.matches(request.region)) {
            throw CloudException(400, "${request.region} is not an AWS region.")
        }
        if (!NAME.matches(request.profile)) {
            throw CloudException(400, "${request.profile} is not an AWS profile's name.")
        }
        // The aws command writes to the same file the contexts are read from, so the new context
        // shows up in the answer.
        val target = configs.target()
        val result =
            shell.run(
                "aws",
                listOf(
                    "eks",
                    "update-kubeconfig",
                    "--name",
                    request.cluster,
                    "--region",
                    request.region,
                    "--profile",
                    request.profile,
                    "--kubeconfig",
                    target.toString(),
                ),
                ADD,
            )
        if (!result.ok) {
            // The command's full output goes only to stderr; the answer names the cluster, the
            // profile and the region.
            System.err.println(
                "Cloud: adding EKS cluster ${request.cluster} failed (exit ${result.code}): ${result.said}",
            )
            throw CloudException(
                502,
                "${request.cluster} could not be added. Check that ${request.profile} is signed in and can see it in ${request.region}.",
            )
        }
        // Keys are the context, a NUL, then the profile, and the contexts the aws command writes
        // are named by the cluster's ARN. Ending the match at the NUL keeps a cluster named web
        // from dropping the clients of web-2. The next read then builds its client from the
        // rewritten kubeconfig.
        clients.keys.removeIf { key -> key.startsWith(ARN_PREFIX) && key.contains(":cluster/${request.cluster}\u0000") }
        return contexts()
    }

    /**
     * One page of a container's log: the last lines asked for, with their
     * timestamps. A line without a stamp is stamped now. With no container
     * named, the pod's first one is read.
     */
    override suspend fun logs(request: KubeLogsRequest): CloudLogsResponse {
        // tail has to be from 1 to MAX_LINES.
        if (request.tail !in 1..MAX_LINES) throw CloudException(400, "A page holds 1 to $MAX_LINES lines.")
        return read(request.context, request.profile) {
            val pod = it.pods().inNamespace(request.namespace).withName(request.pod)
            val container =
                request.container
                    ?: pod.get()?.spec?.containers?.firstOrNull()?.name
                    ?: throw CloudException(404, "There is no pod ${request.pod} in ${request.namespace}.")
            val text =
                pod.inContainer(container)
                    .usingTimestamps()
                    .let { log -> if (request.previous) log.terminated() else log }
                    .tailingLines(request.tail)
                    .getLog()
                    .orEmpty()
            val lines =
                text.lineSequence()
                    .filter { line -> line.isNotBlank() }
                    .map { line ->
                        val at = KubeRows.time(line.substringBefore(' ')) ?: now()
                        val message = Redaction.mask(line.substringAfter(' '))
                        CloudLogLineResponse(at, message, container, LogLines.level(message))
                    }.toList()
            CloudLogsResponse(
                context = request.context,
                title = request.pod + "/" + container + if (request.previous) " (previous run)" else "",
                from = lines.firstOrNull()?.at ?: now(),
                to = lines.lastOrNull()?.at ?: now(),
                streams = listOf(request.namespace + "/" + request.pod),
                lines = lines,
                levels = LogLines.levels(lines),
                shapes = LogLines.shapes(lines),
                filter = null,
                calls = listOf("pods/log"),
                askedAt = now(),
                request = CloudLogsRequest(request.context, listOf(request.namespace + "/" + request.pod)),
                source = "Kubernetes",
            )
        }
    }

    /** The container's running output, a block of lines at a time. */
    override fun follow(
        context: String,
        namespace: String,
        pod: String,
        container: String,
        tail: Int,
        profile: String?,
    ): Flow<List<KubeLogLine>> =
        channelFlow(
            LogFollow(tail, this, context, namespace, pod, container, profile),
        ).flowOn(Dispatchers.IO)

    /**
     * Follows one container across its restarts, sending each line into
     * [into] and keeping the open stream in [open].
     *
     * A stream that drops is reopened from the last line's instant, and lines
     * at or before it are skipped. A restart is announced with a line of its
     * own; a container that is waiting to come back is waited for, and the
     * run ends when the container is gone.
     */
    internal suspend fun runs(
        context: String,
        namespace: String,
        pod: String,
        container: String,
        tail: Int,
        profile: String?,
        into: Channel<KubeLogLine>,
        open: AtomicReference<LogWatch?>,
    ) {
        val target = { client(context, profile).pods().inNamespace(namespace).withName(pod) }
        // -1 stands for a pod that could not be read at the start.
        var restarts = runCatching { runInterruptible { LogRun.restarts(target().get(), container) } }.getOrDefault(
            -1,
        )
        var since: Long? = null
        // Long.MIN_VALUE means no line has been sent yet.
        var seen = Long.MIN_VALUE
        var first = true
        watching@ while (true) {
            val run =
                runInterruptible {
                    try {
                        val resource = target().inContainer(container).usingTimestamps()
                        // The stream carries a refusal as if it were the log: one line read plainly names it first.
                        resource.tailingLines(1).getLog()
                        // `since` is set only after a stream dropped, and the stream is reopened
                        // from the last instant sent. The first open tails what was asked; an open
                        // after a restart tails up to MAX_LINES of the new run.
                        if (since != null) resource.sinceTime(Instant.ofEpochMilli(since!!).toString()).watchLog()
                        else if (first) resource.tailingLines(tail).watchLog()
                        else resource.tailingLines(MAX_LINES).watchLog()
                    } catch (e: Exception) {
                        // Only the first open turns a failure into a refusal; a later failed open
                        // ends the run quietly through the null below.
                        if (first) {
                            val named = refusal(e, context, profile)
                            throw CloudException(named.status, named.message)
                        }
                        null
                    }
                } ?: return
            // From here on a failed open ends the run without a refusal.
            first = false
            open.set(run)
            runInterruptible {
                run.output.bufferedReader(Charsets.UTF_8).use { rows ->
                    while (true) {
                        val line = runCatching { rows.readLine() }.getOrNull() ?: break
                        if (line.isBlank()) continue
                        val at = KubeRows.time(line.substringBefore(' ')) ?: now()
                        // The reopened stream starts at `seen` itself, so lines at or before it
                        // were already sent. Lines stamped in that same millisecond are skipped
                        // too.
                        if (since != null && at <= seen) continue
                        seen = maxOf(seen, at)
                        // This blocks the reading thread while the channel is full, so a slow
                        // collector slows the reading and no line is dropped for lack of room.
                        into.trySendBlocking(KubeLogLine(at, Redaction.mask(line.substringAfter(' '))))
                    }
                }
            }
            runCatching { run.close() }
            // `open` holds a stream only while it is being read.
            open.set(null)
            val current = runCatching { runInterruptible { target().get() } }.getOrNull()
            // A restart or a wait reads the new run from its tail, not from an instant. Only a
            // dropped stream sets `since` again below.
            since = null
            when (val next = LogRun.after(restarts, current, container)) {
                LogRun.Gone -> return
                LogRun.Dropped -> {
                    delay(RESUME_MS)
                    // Nothing was sent yet, so `since` stays null and the reopen tails MAX_LINES.
                    since = seen.takeIf { it != Long.MIN_VALUE }
                }
                is LogRun.Restarted -> {
                    restarts = next.restarts
                    // The restart line is sent outside the reading thread, so it suspends while
                    // the channel is full.
                    into.send(KubeLogLine(now(), "… $container restarted (restart ${next.restarts}) …"))
                }
                is LogRun.Waiting -> {
                    val waited = next.restarts
                    // A wait that times out is started again; any other failure ends the run.
                    while (true) {
                        val back =
                            try {
                                runInterruptible {
                                    target().waitUntilCondition({ candidate -> LogRun.moved(waited, candidate, container) }, WAIT_MINUTES, TimeUnit.MINUTES)
                                }
                            } catch (e: KubernetesClientTimeoutException) {
                                // A wait that times out after WAIT_MINUTES is simply started
                                // again, so a container may be waited for without end.
                                continue
                            } catch (e: Throwable) {
                                break@watching
                            }
                        // The pod is gone, or the container left it, while being waited for.
                        if (LogRun.after(waited, back, container) == LogRun.Gone) break@watching
                        restarts = LogRun.restarts(back, container)
                        into.send(KubeLogLine(now(), "… $container restarted (restart ${restarts}) …"))
                        break
                    }
                }
            }
        }
    }

    /** The trace backends among the cluster's Services, across all namespaces. */
    override suspend fun traceBackends(
        context: String,
        profile: String?,
    ): List<KubeTraceBackend> =
        read(context, profile) {
            KubeTraceBackends.of(
                it.services().inAnyNamespace().list().items,
            )
        }

    /** Forwards a port on the loopback address to a service's port. */
    override suspend fun forward(
        context: String,
        profile: String?,
        namespace: String,
        service: String,
        port: Int,
    ): KubeForward {
        // Both names have to be DNS names, and the port has to be from 1 to 65535.
        if (!(DNS.matches(namespace) && DNS.matches(service) && port in 1..65535)) {
            throw CloudException(400, "Choose a service and its port.")
        }
        return read(context, profile) {
            val opened =
                it.services().inNamespace(namespace).withName(service)
                    .takeIf { found -> found.get() != null }
                    ?: throw CloudException(
                        404,
                        "There is no service $service in $namespace.",
                    )
            // Port 0 lets the system pick a free local port, and only the loopback address
            // listens.
            LocalKubeForward(opened.portForward(port, InetAddress.getLoopbackAddress(), 0))
        }
    }

    /**
     * Why traces may not arrive from a workload. The namespace and the name,
     * when given, have to be DNS names.
     */
    override suspend fun diagnoseTracing(
        context: String,
        profile: String?,
        namespace: String?,
        kind: String?,
        name: String?,
    ): KubeTracingDiagnosis {
        // A namespace or name that is not given is not checked.
        if (listOfNotNull(namespace, name).any { !DNS.matches(it) }) {
            throw CloudException(400, "Choose a namespace and workload by name.")
        }
        return read(context, profile) {
            KubeTracing.diagnose(
                it,
                namespace,
                kind,
                name,
            )
        }
    }

    /**
     * Runs one read on the context's client, a refused one becomes one status
     * and one sentence.
     */
    internal suspend fun <T> read(
        context: String,
        profile: String?,
        work: (KubernetesClient) -> T,
    ): T =
        runInterruptible(Dispatchers.IO) {
            try {
                work(client(context, profile))
            } catch (e: CloudException) {
                throw e
            } catch (e: Exception) {
                val named = refusal(e, context, profile)
                throw CloudException(named.status, named.message)
            }
        }

    /** One client per context and profile, built on first use and kept. */
    internal fun client(
        context: String,
        profile: String?,
    ): KubernetesClient {
        val key = context + "\u0000" + profile.orEmpty()
        return clients.computeIfAbsent(key) {
            KubernetesClientBuilder().withConfig(configs.config(context, profile)).build()
        }
    }

    /**
     * Names why a read failed. A refused sign-in through a profile asks STS who
     * the profile is, so the answer can say which identity the cluster turned
     * away, or that the profile has to sign in again.
     */
    internal fun refusal(
        e: Throwable,
        context: String,
        profile: String?,
    ): Refusal {
        if (e is CloudException) return Refusal(e.status, e.message)
        // The messages of the exception and its causes, each once, joined as "outer: inner".
        val said =
            generateSequence(e) { it.cause }
                .mapNotNull { it.message }
                .distinct()
                .joinToString(": ")
        // The code of the first KubernetesClientException in the chain, or 0 when there is none.
        val status =
            generateSequence(e) { it.cause }
                .filterIsInstance<KubernetesClientException>()
                .firstOrNull()
                ?.code
                ?: 0
        // Only a read through a profile asks STS. A context without an EKS region, or a kubeconfig
        // that cannot be read, asks in us-east-1.
        if (profile != null && (status == 401 || EXPIRED.containsMatchIn(said))) {
            val region =
                runCatching { configs.contexts().firstOrNull { it.name == context }?.eksRegion }
                    .getOrNull() ?: "us-east-1"
            val caller =
                runCatching {
                    StsClient.builder().region(Region.of(region)).credentialsProvider(configs.credentials(profile))
                        .apply { configs.environment.endpoint?.let { endpointOverride(it) } }.build().use { it.getCallerIdentity().arn() }
                }
            return caller.fold(
                onSuccess = { arn ->
                    Refusal(
                        403,
                        "The cluster does not let $arn in. Give it an access entry on the cluster (EKS → Access), or sign in as another profile.",
                        arn,
                    )
                },
                onFailure = {
                    Refusal(401, "The sign-in of the AWS profile $profile has to be renewed.")
                },
            )
        }
        // The text between "Message: " and ". Received status" is kept. "GET … Message: pods is
        // forbidden. Received status: …" gives "pods is forbidden". Without "Message: " the whole
        // chain is kept.
        val body =
            said.substringAfter("Message: ", said).substringBefore(". Received status")
                .ifBlank { "The cluster could not be read." }
        return when {
            // Without a profile the kubeconfig's own sign-in was refused, so the answer points to
            // the AWS profiles.
            status == 401 || EXPIRED.containsMatchIn(said) ->
                Refusal(
                    401,
                    "The cluster turned away the kubeconfig's sign-in for $context. Sign in as one of your AWS profiles instead.",
                )
            status == 403 -> Refusal(403, "Your identity may not read this in $context: $body")
            else -> Refusal(502, body)
        }
    }

    /** Events in their own descending order; everything else by namespace, then name. */
    internal fun order(kind: KubeKind): Comparator<KubeObjectResponse> =
        if (kind.kind == "Event") {
            EventOrder()
        } else {
            // Objects without a namespace sort first.
            compareBy<KubeObjectResponse>({ it.namespace.orEmpty() }, { it.name })
        }

    override fun close() {
        // One client that fails to close does not stop the others from being closed.
        clients.values.forEach { runCatching { it.close() } }
        clients.clear()
    }

    /** A refused read: its status, its sentence, and for a 403 the identity the cluster turned away. */
    internal data class Refusal(
        val status: Int,
        val message: String,
        val identity: String? = null,
    )

    internal companion object {
        const val SETTLE = 300L
        const val MAX_LINES = 5000
        /** How long the lines after a block's first one are gathered, in ms. */
        const val BATCH = 120L
        /** How many lines wait to be sent before the reading waits. */
        const val FOLLOWED = 10_000
        const val RESUME_MS = 1_000L
        val ADD = 60.seconds
        const val WAIT_MINUTES = 30L
        const val ARN_PREFIX = "arn:aws"
        /**
         * 1 to 128 characters, starting with a letter or digit.
         */
        val NAME = Regex("^[A-Za-z0-9][A-Za-z0-9_.@-]{0,127}$")
        /**
         * Lowercase, 1 to 253 characters, starting and ending with a letter or digit.
         */
        val DNS = Regex("^[a-z0-9]([-a-z0-9.]{0,251}[a-z0-9])?$")
        /**
         * Matches "us-east-1" and "us-gov-west-1", one digit at the end.
         */
        val REGION = Regex("^[a-z]{2}(-[a-z]+)+-\\d$")
        /**
         * Case-insensitive; any of these in the message chain counts as a sign-in that has to be
         * renewed.
         */
        val EXPIRED =
            Regex(
                "(?i)(token has expired|sso session|expired token|refresh failed|exec plugin|ExpiredToken|Unable to locate credentials|get-token)",
            )
    }
}
