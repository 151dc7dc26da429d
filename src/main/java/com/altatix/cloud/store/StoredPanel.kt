package com.altatix.cloud.store

/**
 * A panel as the store holds it: its board, order, title, view, layout
 * and timestamps, with the spec kept as a JSON string.
 */
data class StoredPanel(
    val boardId: String,
    val id: String,
    val position: Int,
    val title: String,
    val view: String,
    val specJson: String,
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
    val createdAt: Long,
    val updatedAt: Long,
)
