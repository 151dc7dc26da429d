package com.altatix.cloud.board

import com.altatix.client.request.cloud.board.CloudBoardWindow
import com.altatix.client.request.cloud.board.MetricsPanelSpec
import com.altatix.client.response.cloud.board.CloudPanelReadResponse
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * A [group] whose joined query was refused with 400, read again panel by panel and all at
 * once, so one bad panel fails alone and the others are answered.
 */
internal class PanelByPanel(
    private val group: MetricsGroup,
    private val manager: DefaultBoardManager,
    private val specs: Map<String, MetricsPanelSpec>,
    private val window: CloudBoardWindow,
    private val ttl: Duration,
) : suspend (CoroutineScope) -> List<CloudPanelReadResponse> {
    override suspend fun invoke(scope: CoroutineScope): List<CloudPanelReadResponse> =
        group.panels.map { panelId ->
            val own = MetricsGroups.own(specs.getValue(panelId), window, group.request.baseline)
            scope.async { manager.readGroup(MetricsGroup(own, listOf(panelId)), specs, window, ttl) }
        }.awaitAll().flatten()
}
