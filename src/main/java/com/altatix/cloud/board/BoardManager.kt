package com.altatix.cloud.board

import com.altatix.client.request.cloud.board.CloudBoardCreateRequest
import com.altatix.client.request.cloud.board.CloudBoardLayoutRequest
import com.altatix.client.request.cloud.board.CloudBoardReadRequest
import com.altatix.client.request.cloud.board.CloudBoardUpdateRequest
import com.altatix.client.request.cloud.board.CloudBoardWindow
import com.altatix.client.request.cloud.board.CloudPanelRequest
import com.altatix.client.request.cloud.board.CloudPanelUpdateRequest
import com.altatix.client.response.cloud.board.CloudBoardReadResponse
import com.altatix.client.response.cloud.board.CloudBoardResponse
import com.altatix.client.response.cloud.board.CloudBoardSummaryResponse
import com.altatix.client.response.cloud.board.CloudBoardTemplateResponse
import kotlinx.coroutines.flow.Flow

/**
 * The metrics board boundary.
 */
interface BoardManager {

    /** Every saved board under [root], without panel bodies. */
    suspend fun boards(root: String): List<CloudBoardSummaryResponse>

    suspend fun create(root: String, request: CloudBoardCreateRequest): CloudBoardResponse

    suspend fun board(root: String, id: String): CloudBoardResponse

    suspend fun update(
        root: String,
        id: String,
        request: CloudBoardUpdateRequest
    ): CloudBoardResponse

    /** What remains under [root]. */
    suspend fun delete(root: String, id: String): List<CloudBoardSummaryResponse>

    suspend fun addPanel(
        root: String,
        id: String,
        request: CloudPanelRequest
    ): CloudBoardResponse

    suspend fun updatePanel(
        root: String,
        id: String,
        panel: String,
        request: CloudPanelUpdateRequest
    ): CloudBoardResponse

    suspend fun removePanel(
        root: String,
        id: String,
        panel: String
    ): CloudBoardResponse

    suspend fun layout(
        root: String,
        id: String,
        request: CloudBoardLayoutRequest
    ): CloudBoardResponse

    /** Reads everything onto [window], or onto the board's own window. */
    suspend fun read(
        root: String,
        id: String,
        window: CloudBoardWindow? = null
    ): CloudBoardReadResponse

    /** Reads the panels described by [request] without a saved board. */
    suspend fun read(root: String, request: CloudBoardReadRequest): CloudBoardReadResponse

    /**
     * Panel templates the [resources] of [service] could be charted with.
     */
    suspend fun templates(
        connection: String,
        service: String,
        resources: List<String>,
        region: String? = null
    ): CloudBoardTemplateResponse

    /**
     * Reads the board repeatedly for as long as the flow is collected.
     */
    fun live(root: String, id: String): Flow<CloudBoardReadResponse>
}
