package com.altatix.client.request.cloud.board

/**
 * A panel to add: its [spec], and a title, subtitle, view and place when not the spec's own. [id] names
 * a panel of an unsaved board read.
 */
data class CloudPanelRequest(
    val spec: CloudPanelSpec,
    val title: String? = null,
    /** A line under the title, such as a template signal's label. */
    val subtitle: String? = null,
    val view: String? = null,
    val x: Int? = null,
    val y: Int? = null,
    val w: Int? = null,
    val h: Int? = null,
    val id: String? = null,
)
