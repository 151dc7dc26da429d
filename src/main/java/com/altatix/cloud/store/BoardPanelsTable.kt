/*
 * Defines the Exposed schema for panels, where each row belongs to one board in BoardsTable.
 */
package com.altatix.cloud.store

import org.jetbrains.exposed.v1.core.ReferenceOption
import org.jetbrains.exposed.v1.core.Table

/** A board's panels. [specJson] holds the panel spec as JSON. */
internal object BoardPanelsTable : Table("board_panels") {
    /**
     * Deleting a board row also deletes its panels, through the cascade on this foreign key.
     */
    val boardId = text("board_id").references(BoardsTable.id, onDelete = ReferenceOption.CASCADE)
    val id = text("id")
    val position = integer("position")
    val title = text("title")
    val view = text("view")
    val specJson = text("spec_json")
    val x = integer("x")
    val y = integer("y")
    val w = integer("w")
    val h = integer("h")
    val createdAt = long("created_at")
    val updatedAt = long("updated_at")

    /**
     * The composite key lets the same panel id appear under different boards.
     */
    override val primaryKey: PrimaryKey = PrimaryKey(boardId, id)
}
