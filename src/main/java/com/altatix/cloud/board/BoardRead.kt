package com.altatix.cloud.board

import com.altatix.client.request.cloud.board.CloudBoardWindow
import com.altatix.client.request.cloud.board.CloudPanelSpec
import com.altatix.client.request.cloud.board.MetricsPanelSpec
import com.altatix.client.response.cloud.board.CloudPanelReadResponse
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The body of one board read: the [metrics] panels joined into groups and each group read
 * through [DefaultBoardManager.readGroup], every other readable panel through
 * [DefaultBoardManager.readOther], all at once. Each answer is put into [answers].
 */
internal class BoardRead(
    private val metrics: List<Pair<String, MetricsPanelSpec>>,
    private val window: CloudBoardWindow,
    private val baseline: Boolean,
    private val readable: List<Pair<String, CloudPanelSpec>>,
    private val manager: DefaultBoardManager,
    private val specs: Map<String, MetricsPanelSpec>,
    private val ttl: Duration,
    private val answers: ConcurrentHashMap<String, CloudPanelReadResponse>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        MetricsGroups.of(metrics, window, baseline).forEach { group ->
            scope.launch {
                manager.readGroup(group, specs, window, ttl).forEach { answers[it.id] = it }
            }
        }
        readable.filter { it.second !is MetricsPanelSpec }.forEach { (panelId, spec) ->
            scope.launch {
                answers[panelId] = manager.readOther(panelId, spec, window)
            }
        }
    }
}
