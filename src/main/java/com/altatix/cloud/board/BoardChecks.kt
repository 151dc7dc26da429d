package com.altatix.cloud.board

import com.altatix.client.request.cloud.board.BreakdownPanelSpec
import com.altatix.client.request.cloud.board.BrowsePanelSpec
import com.altatix.client.request.cloud.board.CloudBoardWindow
import com.altatix.client.request.cloud.board.CloudPanelSpec
import com.altatix.client.request.cloud.board.KubePanelSpec
import com.altatix.client.request.cloud.board.LogsPanelSpec
import com.altatix.client.request.cloud.board.MetricsPanelSpec
import com.altatix.client.request.cloud.board.NotePanelSpec
import com.altatix.client.request.cloud.board.ObservePanelSpec
import com.altatix.cloud.CloudException
import com.altatix.cloud.DefaultCloudManager
import com.altatix.cloud.metrics.Signals
import com.altatix.cloud.metrics.Window
import java.time.Instant

/**
 * The board's rules, checked before a board or a panel is written: the shape of each
 * panel, its size and place on the grid, the board's name and its time window.
 */
object BoardChecks {

    /** Panels one board holds. */
    const val MAX_PANELS = 48

    /** Resources one panel charts. */
    const val MAX_RESOURCES = 20

    /** Data lines one panel draws: distinct signals times distinct resources. */
    const val MAX_SERIES = 60
    const val MAX_NAME = 200

    /** Characters one note holds. */
    const val MAX_NOTE = 10_000

    const val GRID = 12
    const val MAX_HEIGHT = 48

    /** The last hour, used when a window names neither a rule nor a start. */
    const val DEFAULT_LAST = "1h"

    val VIEWS = setOf("line", "bar", "number", "table", "status")

    /**
     * What is wrong with a panel, as a message for the caller, or `null` when nothing is:
     * which connection it reads with and, for a metrics panel, which provider its signals
     * belong to. A panel whose connection is gone names the fix.
     */
    fun problem(spec: CloudPanelSpec, providers: Map<String, String>): String? = when (spec) {
        is MetricsPanelSpec -> connection(spec.connection, providers)
            ?: metrics(spec, providers.getValue(spec.connection))
        is LogsPanelSpec -> connection(spec.connection, providers)
            ?: when {
                // Only an AWS connection needs its log groups named.
                spec.groups.isEmpty() && providers[spec.connection] == "aws" ->
                    "Name the log groups to read: /ecs/checkout, or a prefix with *."
                spec.groups.size > 20 ->
                    "A logs panel reads 20 log groups at most; it names ${spec.groups.size}."
                spec.groups.any { it.isBlank() } -> "A log group's name is empty."
                else -> null
            }
        is BreakdownPanelSpec -> connection(spec.connection, providers)
            ?: when (spec.of) {
                "resources" -> null
                "logs" -> if (spec.logs == null) "A breakdown of logs needs logs: their groups." else null
                "metrics" -> {
                    val provider = providers.getValue(spec.connection)
                    val m = spec.metrics
                    when {
                        m == null -> "A breakdown of metrics needs metrics: signals and resources."
                        m.signals.isEmpty() && m.group == null && m.metric == null ->
                            "A breakdown of metrics needs signals, a group or a raw metric."
                        else -> m.signals.firstOrNull { Signals.find(it)?.provider != provider }
                            ?.let { unknownSignal(it, provider) }
                    }
                }
                else -> "A breakdown is of resources, logs or metrics, not ${spec.of}."
            }
        is BrowsePanelSpec -> connection(spec.connection, providers)
            ?: when {
                spec.service.isBlank() -> "Say which service the resource is of: sqs, rds, ecs."
                spec.resource.isBlank() -> "Say which resource to open: its id, as the inventory gave it."
                else -> null
            }
        // A Kubernetes panel reads through a kubeconfig context, not a connection.
        is KubePanelSpec -> when {
            spec.context.isBlank() -> "Say which kubeconfig context the panel reads."
            spec.list.isBlank() -> "Say which Kubernetes objects the panel lists: pods, deployments."
            else -> null
        }
        is ObservePanelSpec -> when {
            spec.capture.isNullOrBlank() && spec.service.isNullOrBlank() ->
                "Say which trace capture or service the panel shows."
            else -> null
        }
        is NotePanelSpec -> when {
            spec.text.isBlank() -> "A note needs words."
            spec.text.length > MAX_NOTE -> "A note holds $MAX_NOTE characters at most; this one has ${spec.text.length}."
            else -> null
        }
    }

    /** Throws the panel's problem, if it has one, as a 400. */
    fun check(spec: CloudPanelSpec, providers: Map<String, String>) {
        problem(spec, providers)?.let { throw CloudException(400, it) }
    }

    /** The window to query: the last hour when the request names neither a rule nor a start. */
    fun window(window: CloudBoardWindow?, now: Instant): Window {
        val last = window?.last ?: if (window?.from == null) DEFAULT_LAST else null
        return Window.of(last, from(window), to(window), now)
    }

    /**
     * The window as it is stored: a relative rule stays a rule, trimmed, and an absolute
     * span keeps its start and its end. A request that names neither stores the last hour.
     */
    fun kept(window: CloudBoardWindow?, now: Instant): CloudBoardWindow {
        window(window, now) // parsed for its errors alone; the result is not kept
        if (window == null || (window.last == null && window.from == null)) {
            return CloudBoardWindow(last = DEFAULT_LAST)
        }
        val last = window.last?.trim()
        return CloudBoardWindow(
            // A start makes the window absolute, so the rule is dropped; an end without a start is dropped too.
            last = if (window.from == null) last else null,
            from = window.from,
            to = if (window.from != null) window.to else null,
        )
    }

    /** The window's start as an ISO instant, or `null` when it has none. */
    fun from(window: CloudBoardWindow?): String? {
        val from = window?.from ?: return null
        return Instant.ofEpochMilli(from).toString()
    }

    fun to(window: CloudBoardWindow?): String? {
        val to = window?.to ?: return null
        window.from ?: return null
        return Instant.ofEpochMilli(to).toString()
    }

    fun name(name: String): String {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) throw CloudException(400, "Give the board a name.")
        if (trimmed.length > MAX_NAME) throw CloudException(400, "A name is $MAX_NAME characters at most.")
        return trimmed
    }

    fun title(title: String): String {
        val trimmed = title.trim()
        if (trimmed.length > MAX_NAME) throw CloudException(400, "A panel's title is $MAX_NAME characters at most.")
        return trimmed
    }

    fun view(view: String): String {
        if (view !in VIEWS) throw CloudException(400, "A panel is drawn as ${VIEWS.joinToString()}, not $view.")
        return view
    }

    fun count(panels: Int) {
        if (panels > MAX_PANELS) throw CloudException(400,
            "A board holds $MAX_PANELS panels at most; this one would have $panels. Make a second board.")
    }

    fun place(x: Int, y: Int, w: Int, h: Int) {
        if (w !in 1..GRID || x !in 0..(GRID - 1) || x + w > GRID)
            throw CloudException(400, "A panel sits within the $GRID columns: x $x and width $w do not.")
        if (h !in 1..MAX_HEIGHT || y !in 0..MAX_HEIGHT * 48)
            throw CloudException(400, "A panel is 1 to $MAX_HEIGHT rows high, at a row from 0: y $y and height $h are not.")
    }

    private fun connection(id: String, providers: Map<String, String>): String? = when {
        id.isBlank() -> "Say which connection the panel reads with."
        id !in providers -> "There is no connection $id: it was removed, or never made. " +
            "Connect it again in Tool → Cloud."
        else -> null
    }

    private fun metrics(spec: MetricsPanelSpec, provider: String): String? {
        val metric = spec.metric
        if (metric != null) {
            if (metric.isBlank()) return "A raw metric needs its name."
            if (spec.signals.isNotEmpty())
                return "A panel charts named signals or one raw metric, not both."
            // Every provider but GCP needs a namespace for a raw metric.
            if (provider != "gcp" && spec.namespace.isNullOrBlank()) {
                return if (provider == "aws") "A raw CloudWatch metric needs its namespace: AWS/RDS."
                else "A raw Azure metric needs its resource type as namespace: Microsoft.Web/sites."
            }
            return null
        }
        if (spec.signals.isEmpty())
            return "Name the signals to chart (sqs.visible), or one raw metric."
        spec.signals.firstOrNull { Signals.find(it)?.provider != provider }
            ?.let { return unknownSignal(it, provider) }
        if (spec.resources.isEmpty() || spec.resources.any { it.isBlank() })
            return "Name the resources to chart, as the metric names them: orders, orders-db."
        if (spec.resources.size > MAX_RESOURCES)
            return "A panel charts $MAX_RESOURCES resources at most; it names ${spec.resources.size}. " +
                "Split them over two panels."
        // One line per distinct signal and resource.
        val lines = spec.signals.distinct().size * spec.resources.distinct().size
        if (lines > MAX_SERIES)
            return "A panel draws $MAX_SERIES lines at most; ${spec.signals.size} signals of " +
                "${spec.resources.size} resources would draw $lines."
        return null
    }

    /** The signals that do answer on this provider, so the reply is a way forward and not a dead end. */
    private fun unknownSignal(id: String, provider: String) =
        "There is no ${DefaultCloudManager.label(provider)} signal $id. " +
            "Signals: ${Signals.describe(provider)}."
}
