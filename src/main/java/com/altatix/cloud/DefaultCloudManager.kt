/*
 * Serves each cloud request by finding the stored connection, picking its provider by id, opening
 * a session with given or stored keys, running the blocking provider calls on the IO dispatcher,
 * and logging the request in the activity log. Most requests go through read, then recorded, then
 * opened. recorded times a block, collects the call names it reports through a callback, writes
 * one activity entry on success or on a known failure, and turns a CallFailure into a
 * CloudException. opened makes the session and closes it with use once the block ends. breakdown
 * calls inventory, logs or metrics and turns the result into slices; ProbeCheck borrows now and
 * record to log each probe.
 */
package com.altatix.cloud

import com.altatix.cache.MemoryCache
import com.altatix.cache.MemoryPolicy
import com.altatix.client.request.cloud.CloudBreakdownRequest
import com.altatix.client.request.cloud.CloudBrowseRequest
import com.altatix.client.request.cloud.CloudConnectRequest
import com.altatix.client.request.cloud.CloudLogsRequest
import com.altatix.client.request.cloud.CloudMetricsRequest
import com.altatix.client.request.cloud.CloudReadRequest
import com.altatix.client.request.cloud.CloudSignInRequest
import com.altatix.client.request.cloud.TerraformStateRequest
import com.altatix.client.response.cloud.CloudActivityResponse
import com.altatix.client.response.cloud.CloudBreakdownResponse
import com.altatix.client.response.cloud.CloudBrowseResponse
import com.altatix.client.response.cloud.CloudConnectionResponse
import com.altatix.client.response.cloud.CloudDiscoveryResponse
import com.altatix.client.response.cloud.CloudInventoryResponse
import com.altatix.client.response.cloud.CloudLogsResponse
import com.altatix.client.response.cloud.CloudMetricsResponse
import com.altatix.client.response.cloud.CloudReadResponse
import com.altatix.client.response.cloud.CloudSignInResponse
import com.altatix.client.response.cloud.CloudSliceResponse
import com.altatix.client.response.cloud.TerraformStateResponse
import com.altatix.cloud.keys.CloudKeyStore
import com.altatix.cloud.keys.StoredKeys
import com.altatix.cloud.logs.LogLines
import com.altatix.cloud.metrics.MetricsQuery
import com.altatix.cloud.metrics.Signal
import com.altatix.cloud.metrics.Signals
import com.altatix.cloud.metrics.Window
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.CallFailure
import com.altatix.cloud.provider.CloudProvider
import com.altatix.cloud.provider.ProviderSession
import com.altatix.cloud.provider.ReadCall
import com.altatix.cloud.provider.aws.AwsProvider
import com.altatix.cloud.provider.azure.AzureProvider
import com.altatix.cloud.provider.gcp.GcpProvider
import com.altatix.cloud.setup.CommandRunner
import com.altatix.cloud.setup.FolderClues
import com.altatix.cloud.setup.ProfileRanking
import com.altatix.cloud.setup.Tools
import com.altatix.cloud.store.CloudRepository
import com.altatix.cloud.store.StoredConnection
import com.altatix.cloud.terraform.StateBackend
import com.altatix.cloud.terraform.StateLocator
import com.altatix.cloud.terraform.StateParser
import com.altatix.cloud.xray.XRayReader
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runInterruptible

/**
 * The cloud manager over AWS, Google Cloud and Azure: connections kept in [repository] with their
 * keys in [keys], every call made recorded in the activity log, and inventories cached per
 * connection, service and region.
 *
 * Blocking reads (the SDKs, the store, the files) run on [Dispatchers.IO]; a provider's
 * [CallFailure] comes back as a [CloudException] with its status.
 */
class DefaultCloudManager(
    private val environment: CloudEnvironment,
    internal val repository: CloudRepository,
    private val keys: CloudKeyStore,
    /** The open folder; read at each call. */
    private val currentRoot: () -> Path?,
) : CloudManager {
    /**
     * Built once from the environment and shared by the command runner and by discover, which
     * reports the installed tools.
     */
    private val tools = Tools(environment)
    /**
     * Runs the provider command-line tools; it is handed to the Google Cloud and Azure providers
     * and used directly by signIn.
     */
    private val commands = CommandRunner(tools)
    /**
     * Providers are keyed by their own id, so a connection's provider string must equal one of
     * these ids or provider() answers 400; associateBy keeps the last provider when two share an
     * id.
     */
    private val providers: Map<String, CloudProvider> =
        listOf(AwsProvider(environment), GcpProvider(environment, commands), AzureProvider(environment, commands))
            .associateBy { it.id }

    /** Inventories by connection, its last check, service and region. */
    internal val inventories = MemoryCache<InventoryKey, CloudInventoryResponse>(
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
        MemoryPolicy(MAX_INVENTORIES, INVENTORY_TTL),
    )

    /** An inventory that is answered but not cached. */
    internal class NotKept(val inventory: CloudInventoryResponse) : RuntimeException(inventory.detail)

    /**
     * The one clock for activity timings, connectedAt, checkedAt and readAt; ProbeCheck times its
     * probes with it too, so every duration uses the same epoch milliseconds.
     */
    internal fun now(): Long = System.currentTimeMillis()

    /**
     * The whole discovery runs on IO, because reading folder clues and listing profiles both touch
     * the disk.
     */
    override suspend fun discover(): CloudDiscoveryResponse = io {
        // With no folder open there are no clues, and profiles are ranked on the environment
        // alone.
        val clues = currentRoot()?.let { FolderClues.read(it) }.orEmpty()
        val ranked = ProfileRanking.rank(providers.values.flatMap { it.profiles() }, clues, environment.env)
        CloudDiscoveryResponse(ranked, clues, ProfileRanking.suggested(ranked), tools.installed())
    }

    /** The kept connections, those made for the open folder first. */
    override suspend fun connections(): List<CloudConnectionResponse> {
        // The folder is read once per listing, so the order follows whichever folder is open when
        // the call is made.
        val here = currentRoot()?.toString().orEmpty()
        return io { repository.connections() }
            .sortedWith(HereFirst(here))
            .map(::response)
    }

    /**
     * Keeps a connection after one identity call. Regions and the project or subscription default to
     * the folder's and the sign-in's.
     */
    override suspend fun connect(request: CloudConnectRequest): CloudConnectionResponse {
        // An unknown provider id fails here with 400, before any disk read.
        val provider = provider(request.provider)
        // Given keys take the place of a local sign-in. No profile is looked up, so the 404 below
        // cannot happen, and the kind comes from provider.keysKind.
        val given = request.keys?.let { provider.keys(it) }
        // The elvis belongs to the else branch, so with given keys profile is simply null;
        // otherwise a ref with no matching local profile is a 404.
        val profile = if (given != null) null else io { provider.profiles() }.firstOrNull { it.ref == request.ref }
            ?: throw CloudException(404, "There is no ${provider.label} sign-in ${request.ref} on this machine.")
        // The root is read once, so the clues and the stored root come from the same folder even
        // if the folder changes during the call.
        val root = currentRoot()
        // Only this provider's clues feed the default regions and scope.
        val clues = io { root?.let { FolderClues.read(it) }.orEmpty() }.filter { it.provider == provider.id }
        // The draft is not stored yet. Regions example: none requested, clue regions [eu-west-1,
        // us-east-1] and profile region eu-west-1 give [eu-west-1, us-east-1]. A requested scope
        // is always kept. The fallback (profile account, else the first clue identifier) is used
        // only when the provider has a scopeNoun, and is null otherwise.
        val draft = StoredConnection(
            id = UUID.randomUUID().toString(),
            name = request.name,
            provider = provider.id,
            ref = request.ref,
            kind = profile?.kind ?: provider.keysKind,
            keysHint = given?.hint,
            regions = request.regions.ifEmpty { (clues.mapNotNull { it.region } + listOfNotNull(profile?.region)).distinct() },
            scope = request.scope
                ?: (profile?.account ?: clues.firstNotNullOfOrNull { it.identifier }).takeIf { provider.scopeNoun != null },
            root = root?.toString(),
            connectedAt = now(),
        )
        // The given keys go straight to the session because they are not in the key store yet. If
        // the identity call fails, an activity entry is still written under the draft's id, and
        // nothing is stored.
        val identity = recorded(draft, null, "connect", "identity") { called ->
            opened(draft, given) { session ->
                called(session.identityOperation)
                // identityOperation is reported just before this call, so the activity entry names
                // it instead of the fallback "identity".
                io { session.identity() }
            }
        }
        // Account, account name and principal come only from the identity answer, never from the
        // request.
        val connection = draft.copy(account = identity.account, accountName = identity.accountName, principal = identity.principal)
        // Keys and connection are written in one IO block, with the keys first and under the new
        // id.
        io {
            // Without given keys nothing is written to the key store; later sessions look up
            // keys[id], which then has no entry for this connection.
            given?.let { keys.put(connection.id, it) }
            repository.add(connection)
        }
        // The answer is built from the in-memory copy; the repository is not read back.
        return response(connection)
    }

    /** Checks every probe in every region of the connection, and keeps the verdicts with it. */
    override suspend fun check(id: String): CloudConnectionResponse {
        // An unknown id is a 404 before any session opens.
        val connection = stored(id)
        // AccessCheck is handed this manager and runs inside one session, which is closed when it
        // returns.
        val access = opened(connection, block = AccessCheck(provider(connection.provider), connection, this))
        // The check time is taken after every probe has finished, not when the check starts.
        val at = now()
        io { repository.checked(id, access, at) }
        // The answer is the stored row plus the new verdicts, so no second repository read is
        // needed.
        return response(connection.copy(access = access, checkedAt = at))
    }

    override suspend fun remove(id: String): List<CloudConnectionResponse> {
        // The connection row and its keys are removed together on IO; a missing id is passed to
        // both as is.
        io {
            repository.remove(id)
            keys.remove(id)
        }
        // The answer is a fresh listing, in the same folder-first order as connections().
        return connections()
    }

    /** Runs the sign-in's own command; the person approves it in their browser. */
    override suspend fun signIn(request: CloudSignInRequest): CloudSignInResponse {
        // The provider and profile are looked up as in connect; an unknown ref is a 404.
        val provider = provider(request.provider)
        val profile = io { provider.profiles() }.firstOrNull { it.ref == request.ref }
            ?: throw CloudException(404, "There is no ${provider.label} sign-in ${request.ref} on this machine.")
        // A profile whose kind has no command of its own, so signInCommand is null, is a 400 that
        // names the kind.
        val args = provider.signInCommand(profile)
            ?: throw CloudException(400, "${profile.label} has no sign-in command: it signs in with ${profile.kind}.")
        val started = now()
        // Waits at most SIGN_IN, five minutes, for the person to approve in their browser.
        val result = commands.run(provider.tool, args, SIGN_IN)
        // Logged with no connection id. The operation is the full command line, the outcome is ok
        // or failed from result.ok, and the detail is the command's output when it is not blank.
        record(
            null, provider.id, "${provider.tool} ${args.joinToString(" ")}", null, started,
            if (result.ok) "ok" else "failed", result.said.ifBlank { null }, "signIn",
        )
        // A failed command is still a normal answer with ok false and the tool's output, not an
        // exception.
        return CloudSignInResponse(provider.id, profile.ref, result.ok, result.said)
    }

    /** Every resource of [service] (every service when null) in [region] (every region when null). */
    override suspend fun inventory(id: String, service: String?, region: String?, fresh: Boolean): List<CloudInventoryResponse> {
        // An unknown connection id is a 404, thrown before the provider or its probes are looked
        // up.
        val connection = stored(id)
        val provider = provider(connection.provider)
        // A null service keeps every probe. An unknown one empties the list and throws, for
        // example "AWS has no service sqs here: ec2, s3."
        val probes = provider.probes.filter { service == null || it.service == service }.ifEmpty {
            throw CloudException(404, "${provider.label} has no service $service here: ${provider.probes.joinToString { it.service }}.")
        }
        // fresh is passed to InventoryLoad together with this manager; the session is closed after
        // the load.
        return opened(connection, block = InventoryLoad(probes, region, connection, provider, id, fresh, this))
    }

    override suspend fun browse(request: CloudBrowseRequest): CloudBrowseResponse {
        val connection = stored(request.connection)
        // The browse call gets the request fields in this order, with next carrying the paging
        // token.
        val call = BrowseCall(
            request.service, request.resourceKind, request.resource, request.name, request.region,
            request.parent, request.path, request.next,
        )
        // Each call name goes both here, where repeats are counted for the answer, and to called,
        // where the activity entry keeps each name once.
        val calls = ConcurrentLinkedQueue<String>()
        val result = read(connection, request.region, "browse", "${request.service}:${request.resourceKind}") { session, called ->
            io {
                session.browse(call) {
                    calls.add(it)
                    called(it)
                }
            }
        }
        // The name falls back to the resource id, and the region to the connection's first region,
        // which is null when it has none.
        return CloudBrowseResponse(
            request.resourceKind, request.name ?: request.resource, request.region ?: connection.regions.firstOrNull(),
            request.path, result.details, result.entries, result.next, result.note, counted(calls),
        )
    }

    /** One read-only call; the provider refuses what writes. */
    override suspend fun read(request: CloudReadRequest): CloudReadResponse {
        // The connection must exist, or this is a 404.
        val connection = stored(request.connection)
        // Parameters whose value is null are dropped, so the provider only sees names that have a
        // value.
        val params = request.params.mapNotNull { (name, value) -> value?.let { name to it } }.toMap()
        val call = ReadCall(request.region, request.service, request.operation, params, request.next, request.path)
        // Example: service ec2 with path /x and no operation gives "ec2:/x"; an operation takes
        // the place of the path when given.
        val operation = listOfNotNull(request.service, request.operation ?: request.path).joinToString(":")
        // The call-name callback is unused, so the activity entry always carries the operation
        // label built above.
        val result = read(connection, request.region, "read", operation) { session, _ -> io { session.read(call) } }
        // The answer carries hidden as the provider reports it, along with the value and the next
        // page token.
        return CloudReadResponse(result.operation, request.region, result.value, result.next, result.hidden)
    }

    /** The open folder's state, off the disk or out of S3; state kept elsewhere is said so in a note. */
    override suspend fun terraformState(request: TerraformStateRequest): TerraformStateResponse {
        // Without an open folder there is nowhere to look for state, so this is a 409.
        val root = currentRoot() ?: throw CloudException(409, "Open a folder first: its Terraform state is read from it.")
        // The folder is normalized first, so "../other" ends up outside root and is refused below.
        // Path.startsWith compares whole name elements, not characters.
        val dir = request.dir?.let { root.resolve(it).normalize() } ?: root
        // A folder outside the root and a folder that does not exist both get the same 404.
        if (!dir.startsWith(root) || !Files.isDirectory(dir)) {
            throw CloudException(404, "There is no folder ${request.dir} in $root.")
        }
        // The locator decides the backend, the workspace and where the backend setting was found.
        val location = io { StateLocator.locate(dir) }

        // Without text nothing is parsed: resources and outputs are empty, hidden is 0, and
        // serial, version and lineage are null.
        fun answer(backend: String, where: String?, text: String?, note: String?): TerraformStateResponse {
            val parsed = text?.let { StateParser.parse(it) }
            return TerraformStateResponse(
                dir.toString(), location.workspace, backend, where, location.foundIn, parsed?.serial,
                parsed?.terraformVersion, parsed?.lineage, parsed?.resources.orEmpty(), parsed?.outputs.orEmpty(),
                parsed?.hidden ?: 0, note,
            )
        }

        // Local state is read from the disk, S3 state through an AWS connection, and any other
        // backend only gets its note.
        return when (val backend = location.backend) {
            is StateBackend.Local -> {
                // A missing file is not an error: it gives null text and a note instead.
                val text = io { backend.path.takeIf { Files.isRegularFile(it) }?.let { Files.readString(it) } }
                answer(
                    "local", backend.path.toString(), text,
                    if (text == null) "There is no state file at ${backend.path}: nothing is applied from here yet." else null,
                )
            }
            is StateBackend.S3 -> {
                // The connection is the one requested; otherwise the AWS connection whose ref
                // equals the backend profile; otherwise the only AWS connection. No match among
                // several, or none at all, is a 409.
                val id = request.connection
                    ?: io { repository.connections() }.filter { it.provider == "aws" }
                        .let { aws -> aws.firstOrNull { it.ref == backend.profile } ?: aws.singleOrNull() }?.id
                    ?: throw CloudException(409, "The state is in s3://${backend.bucket}/${backend.key}: say which AWS connection reads it.")
                // The read is capped at MAX_STATE bytes and logged as s3:GetObject in the
                // backend's region.
                val bytes = read(stored(id), backend.region, "terraformState", "s3:GetObject") { session, called ->
                    called("s3:GetObject")
                    io { session.fetch(backend.bucket, backend.key, backend.region, MAX_STATE) }
                }
                // The object's bytes are decoded as UTF-8 before parsing.
                answer("s3", "s3://${backend.bucket}/${backend.key}", bytes.toString(Charsets.UTF_8), null)
            }
            is StateBackend.Elsewhere -> answer(backend.type, null, null, backend.why)
        }
    }

    /** The series of the signals asked for, in one region or every region of the connection. */
    override suspend fun metrics(request: CloudMetricsRequest): CloudMetricsResponse {
        // An unknown connection is a 404 before the signals are checked.
        val connection = stored(request.connection)
        val provider = provider(connection.provider)
        // Signals are resolved before any session opens, so a bad name is a 400 with no activity
        // entry.
        val signals = signals(request, provider)
        // The window is placed relative to now from last, from and to.
        val window = Window.of(request.last, request.from, request.to, Instant.ofEpochMilli(now()))
        // A provider without regional metrics gets one query, in the requested region or none.
        // Otherwise a requested region is the only one. Otherwise the connection's regions are
        // used, or the provider's fallback when the connection has none; if that is null too, no
        // query runs and there are no series.
        val regions = when {
            !provider.regionalMetrics -> listOf(request.region.orEmpty())
            request.region != null -> listOf(request.region)
            else -> connection.regions.ifEmpty { listOfNotNull(provider.fallbackRegion) }
        }
        // Collects every call from every region for the counted list in the answer.
        val calls = ConcurrentLinkedQueue<String>()
        // The regions are queried one after another in one session. The activity entry takes
        // request.region, even when several regions were read.
        val results = read(connection, request.region, "metrics", provider.metricsService) { session, called ->
            regions.map { region ->
                val query = MetricsQuery(signals, request.resources, window.from, window.to, window.period, region, request.baseline)
                io {
                    session.metrics(query) {
                        calls.add(it)
                        called(it)
                    }
                }
            }
        }
        // Title example: signal labels CPU, CPU and Memory on connection prod give "CPU, Memory ·
        // prod".
        return CloudMetricsResponse(
            title = "${signals.map { it.label }.distinct().joinToString()} · ${connection.name}",
            from = window.from.toEpochMilli(),
            to = window.to.toEpochMilli(),
            period = window.period,
            // A signal kept in one region is read once per region asked.
            series = results.flatMap { it.series }.distinctBy { Triple(it.signal, it.resource, it.region) },
            missing = results.flatMap { it.missing }.distinct(),
            calls = counted(calls),
            readAt = now(),
            request = request,
        )
    }

    /** Matching log lines over the window, an hour back by default. */
    override suspend fun logs(request: CloudLogsRequest): CloudLogsResponse {
        // An unknown connection is a 404.
        val kept = stored(request.connection)
        val provider = provider(kept.provider)
        // Logs are read in the connection's first region: the region asked for goes first.
        val connection = request.region?.let { kept.copy(regions = listOf(it) + (kept.regions - it)) } ?: kept
        // "1h" is the default only when last is null; from and to are passed through either way.
        val window = Window.of(request.last ?: "1h", request.from, request.to, Instant.ofEpochMilli(now()))
        val calls = ConcurrentLinkedQueue<String>()
        // LogsRead collects its call names into calls; the activity entry uses the reordered first
        // region.
        val result = read(
            connection, connection.regions.firstOrNull(), "logs", provider.logsService,
            LogsRead(request, window, calls),
        )
        // Levels and shapes are worked out from the lines returned, so they cover only this page
        // when next is set.
        return CloudLogsResponse(
            context = connection.id,
            title = "${request.groups.joinToString().ifEmpty { "Every log" }} · ${connection.name}",
            from = window.from.toEpochMilli(),
            to = window.to.toEpochMilli(),
            streams = result.groups,
            lines = result.lines,
            levels = LogLines.levels(result.lines),
            shapes = LogLines.shapes(result.lines),
            filter = request.filter ?: request.text,
            next = result.next,
            calls = counted(calls),
            askedAt = now(),
            request = request,
            source = provider.logsService,
        )
    }

    /** How resources (by state, kind, region or a fact), log lines (by level or shape) or metrics (by resource) split. */
    override suspend fun breakdown(request: CloudBreakdownRequest): CloudBreakdownResponse =
        when (request.of) {
            "resources" -> {
                // With no by given, resources are split by state; any other name than state, kind
                // or region is looked up in each resource's details.
                val by = request.by ?: "state"
                // fresh is false, so an inventory still in the cache can answer.
                val read = inventory(request.connection, request.service, request.region, fresh = false)
                // Resources whose chosen field or detail is null are counted under "unknown".
                val parts = read.flatMap { it.resources }.groupingBy {
                    when (by) {
                        "state" -> it.state
                        "kind" -> it.kind
                        "region" -> it.region
                        else -> it.details[by]
                    } ?: "unknown"
                }.eachCount().mapValues { it.value.toDouble() }
                // Any inventory not in state "allowed" is named in the note, for example "Buckets
                // in eu-west-1 (denied)".
                val unread = read.filter { it.state != "allowed" }
                    .joinToString { "${it.label}${it.region?.let { r -> " in $r" }.orEmpty()} (${it.state})" }
                split("pie", "${request.service ?: "Resources"} by $by", "resources", parts, unread.ifEmpty { null }?.let { "Not read: $it." })
            }
            "logs" -> {
                // Shape is the only special value of by: anything else splits by level as a pie,
                // titled with that value.
                val by = request.by ?: "level"
                // Without a logs request, every group is read in the requested region with the
                // default hour.
                val read = logs(request.logs ?: CloudLogsRequest(request.connection, emptyList(), region = request.region))
                // Shape counts come as numbers per shape; levels already come as a map.
                val parts = if (by == "shape") read.shapes.associate { it.shape to it.count.toDouble() } else read.levels
                split(if (by == "shape") "bar" else "pie", "${read.title} by $by", "lines", parts, read.next?.let { "More lines past these were not read." })
            }
            "metrics" -> {
                // A metrics breakdown without a metrics request is a 400.
                val read = metrics(request.metrics ?: throw CloudException(400, "Name the signals or the group to break down."))
                // Series with no values are left out, so they give no slice and do not count
                // toward the unit.
                val drawn = read.series.filter { it.values.isNotEmpty() }
                // A Sum series gives the sum of its values and any other stat the average: [2, 4,
                // 6] gives 12.0 for Sum and 4.0 otherwise.
                val parts = drawn.associate {
                    "${it.label} ${it.resource}" to if (it.stat == "Sum") it.values.sum() else it.values.average()
                }
                // The unit is kept only when every drawn series has the same one; otherwise it is
                // empty.
                val unit = drawn.map { it.unit }.distinct().singleOrNull().orEmpty()
                split("bar", read.title, unit, parts, read.missing.ifEmpty { null }?.let { "No line for: ${it.joinToString("; ")}." })
            }
            else -> throw CloudException(400, "A breakdown is of resources, logs or metrics, not ${request.of}.")
        }

    /**
     * The limit is passed through to the repository unchanged.
     */
    override suspend fun activity(limit: Int): List<CloudActivityResponse> = io { repository.activity(limit) }

    /** An X-Ray reader over one session of the connection, open until the reader is closed. */
    override suspend fun xray(id: String): XRayReader {
        // One session is opened here and kept for every call of the reader, not one session per
        // call.
        val connection = stored(id)
        val session = io { provider(connection.provider).session(connection, keys[id]) }
        return object : XRayReader {
            /**
             * Each reader method is one recorded call, logged under "xray" with its region.
             */
            override suspend fun traceSummaries(region: String, from: Instant, to: Instant, filterExpression: String?, nextToken: String?) =
                traced(region, "xray:GetTraceSummaries") { session.traceSummaries(region, from, to, filterExpression, nextToken) }

            override suspend fun traces(region: String, ids: List<String>) =
                traced(region, "xray:BatchGetTraces") { session.traces(region, ids) }

            override suspend fun serviceGraph(region: String, from: Instant, to: Instant) =
                traced(region, "xray:GetServiceGraph") { session.serviceGraph(region, from, to) }

            /**
             * Closing the reader closes the session; until then the session stays open.
             */
            override fun close() = session.close()

            /**
             * The provider call runs on IO, inside recorded, so a CallFailure reaches the caller
             * as a CloudException.
             */
            private suspend fun <T> traced(region: String, operation: String, call: () -> T): T =
                recorded(connection, region, "xray", operation) { io(call) }
        }
    }

    /** Keeps one call in the activity log, timed from [startedAt]. */
    internal fun record(
        id: String?,
        provider: String,
        operation: String,
        region: String?,
        startedAt: Long,
        outcome: String,
        detail: String?,
        askedBy: String,
    ) {
        // The duration is now minus startedAt in milliseconds; each entry gets a new random id.
        val at = now()
        repository.record(
            CloudActivityResponse(UUID.randomUUID().toString(), id, provider, operation, region, startedAt, at - startedAt, outcome, detail, askedBy),
        )
    }

    /** The calls made, each once, with how many times when more than once. */
    internal fun counted(calls: Iterable<String>): List<String> =
        CallGrouping(calls).eachCount()
            .map { (call, times) -> if (times == 1) call else "$call ×$times" }

    // ---- helpers ------------------------------------------------------------------------------

    private fun provider(id: String): CloudProvider =
        providers[id] ?: throw CloudException(400, "$id is not a cloud here: ${providers.keys.joinToString()}.")

    /**
     * A missing connection is a 404, the same for every method that takes an id.
     */
    private suspend fun stored(id: String): StoredConnection =
        io { repository.connection(id) } ?: throw CloudException(404, "There is no connection $id.")

    /**
     * keysHint, connectedAt and checkedAt stay inside; the answer carries only these fields.
     */
    private fun response(c: StoredConnection) =
        CloudConnectionResponse(c.id, c.name, c.provider, c.kind, c.regions, c.root, c.account, c.accountName, c.principal, c.access)

    /** Runs [block] with a session of [connection], closed after it. */
    private suspend fun <T> opened(
        connection: StoredConnection,
        given: StoredKeys? = null,
        block: suspend (ProviderSession) -> T,
    ): T = io { provider(connection.provider).session(connection, given ?: keys[connection.id]) }.use { block(it) }

    /** Runs [block] on a session of [connection], recorded as one entry of [askedBy]. */
    private suspend fun <T> read(
        connection: StoredConnection,
        region: String?,
        askedBy: String,
        operation: String,
        block: suspend (ProviderSession, (String) -> Unit) -> T,
    ): T = recorded(connection, region, askedBy, operation) { called -> opened(connection) { block(it, called) } }

    /**
     * Runs [block] and records it with the calls it names ([operation] when it names none); a
     * failure is recorded too, and a provider's [CallFailure] thrown on as a [CloudException].
     */
    private suspend fun <T> recorded(
        connection: StoredConnection,
        region: String?,
        askedBy: String,
        operation: String,
        block: suspend ((String) -> Unit) -> T,
    ): T {
        // Call names are collected here and written once each. Example: FilterLogEvents twice and
        // DescribeLogGroups once are logged as "FilterLogEvents, DescribeLogGroups".
        val calls = ConcurrentLinkedQueue<String>()
        val started = now()
        fun done(outcome: String, detail: String?) = record(
            connection.id, connection.provider, calls.distinct().joinToString().ifEmpty { operation }, region,
            started, outcome, detail, askedBy,
        )
        return try {
            // The ok entry is written only after the block returns.
            block { calls.add(it) }.also { done("ok", null) }
        } catch (e: CallFailure) {
            // The CallFailure's status is kept in the CloudException that is rethrown.
            done("failed", e.message)
            throw CloudException(e.status, e.message)
        } catch (e: CloudException) {
            // A CloudException from the block is logged and rethrown unchanged; other exceptions
            // pass through with no entry.
            done("failed", e.message)
            throw e
        }
    }

    /** The signals a metrics request names: a raw metric, signal ids or a group. */
    private fun signals(request: CloudMetricsRequest, provider: CloudProvider): List<Signal> = when {
        // A raw metric takes precedence over signals and a group when more than one is given.
        request.metric != null -> listOf(provider.rawSignal(request, request.metric))
        // Each id must exist and belong to this provider; the first one that does not is a 400.
        request.signals.isNotEmpty() -> request.signals.map { id ->
            Signals.find(id)?.takeIf { it.provider == provider.id }
                ?: throw CloudException(400, "There is no ${provider.label} signal $id. ${Signals.describe(provider.id)}")
        }
        request.group != null -> Signals.group(request.group, provider.id)
            ?: throw CloudException(400, "There is no ${provider.label} group ${request.group}. ${Signals.describe(provider.id)}")
        else -> throw CloudException(400, "Name a group, signals or a raw metric.")
    }

    /**
     * The total is the sum of the parts, and slices are sorted largest first: {ok: 3, failed: 1}
     * gives a total of 4, with ok before failed.
     */
    private fun split(view: String, title: String, unit: String, parts: Map<String, Double>, note: String?) =
        CloudBreakdownResponse(
            view, title, unit, parts.values.sum(),
            parts.entries.sortedByDescending { it.value }.map { CloudSliceResponse(it.key, it.value) }, note,
        )

    /**
     * runInterruptible interrupts the blocking call when the coroutine is cancelled.
     */
    private suspend fun <T> io(block: () -> T): T = runInterruptible(Dispatchers.IO, block)

    companion object {
        // An unknown provider id is returned as its own label.
        private val LABELS = mapOf("aws" to "AWS", "gcp" to "Google Cloud", "azure" to "Azure")

        /** The provider's label: "AWS", "Google Cloud", "Azure". */
        fun label(provider: String): String = LABELS[provider] ?: provider

        // At most 500 inventories are cached, each for five minutes.
        private const val MAX_INVENTORIES = 500L
        private val INVENTORY_TTL: Duration = Duration.ofMinutes(5)
        // The longest signIn waits for its command.
        private val SIGN_IN = 5.minutes

        /** The largest state file read out of S3. */
        private const val MAX_STATE = 50 * 1024 * 1024
    }
}
