package com.altatix.cloud.store

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/** A saved dashboard: a named grid of panels. */
object BoardsTable : Table("boards") {
    // A slug id; `root` the repo root the board belongs to.
    val id = text("id")
    val root = text("root")
    val name = text("name")
    // The default dashboard window: a relative `last` or an absolute from/to range.
    val windowLast = text("window_last").nullable()
    val windowFrom = long("window_from").nullable()
    val windowTo = long("window_to").nullable()
    val baseline = bool("baseline")
    val createdAt = long("created_at")
    val updatedAt = long("updated_at")

    override val primaryKey = PrimaryKey(id)
}
