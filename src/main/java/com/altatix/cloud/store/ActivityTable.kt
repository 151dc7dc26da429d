/*
 * Defines the Exposed schema for the activity table, with one row per recorded operation keyed by
 * a text id.
 */
package com.altatix.cloud.store

import org.jetbrains.exposed.v1.core.Table

/** Recorded activity entries. */
internal object ActivityTable : Table("activity") {
    val id = text("id")
    /**
     * This column is nullable, so an entry can be stored without a connection.
     */
    val connectionId = text("connection_id").nullable()
    val provider = text("provider")
    val operation = text("operation")
    val region = text("region").nullable()
    val at = long("at")
    val tookMs = long("took_ms")
    val outcome = text("outcome")
    val detail = text("detail").nullable()
    val askedBy = text("asked_by")

    override val primaryKey: PrimaryKey = PrimaryKey(id)
}
