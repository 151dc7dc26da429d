package com.altatix.client.request.cloud.board

/** Words kept on the board. */
data class NotePanelSpec(
    val text: String,
) : CloudPanelSpec
