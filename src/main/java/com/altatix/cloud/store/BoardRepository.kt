package com.altatix.cloud.store

import com.altatix.client.request.cloud.board.CloudPanelPlace
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.count
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

/**
 * CRUD over the board and board-panel tables. Boards and panels are created
 * and edited independently — a board carries only the identity and shared
 * filters; panels are added, moved, and replaced one at a time.
 */
class BoardRepository (
    private val db: SqliteDatabase,
) {
    /** Boards under the given root, newest-updated first, with each board's panel count. */
    fun boards(root: String): List<Pair<StoredBoard, Int>> = db.read {
        val boards =
            BoardsTable
                .selectAll()
                .where { BoardsTable.root eq root }
                .orderBy(BoardsTable.updatedAt, SortOrder.DESC)
                .map { it.board() }
        val ids = boards.map { it.id }
        val counted = BoardPanelsTable.boardId.count()
        val counts: Map<String, Int> =
            if (ids.isEmpty()) {
                emptyMap()
            } else {
                BoardPanelsTable
                    .select(BoardPanelsTable.boardId, counted)
                    .where { BoardPanelsTable.boardId inList ids }
                    .groupBy(BoardPanelsTable.boardId)
                    .associate { it[BoardPanelsTable.boardId] to it[counted].toInt() }
            }
        boards.map { it to (counts[it.id] ?: 0) }
    }

    /** One board header. Returns null when the id is unknown. */
    fun board(id: String): StoredBoard? = db.read {
        BoardsTable
            .selectAll()
            .where { BoardsTable.id eq id }
            .firstOrNull()
            ?.board()
    }

    /** A board's panels in position order. Empty for an unknown or panel-less board. */
    fun panels(id: String): List<StoredPanel> = db.read {
        BoardPanelsTable
            .selectAll()
            .where { BoardPanelsTable.boardId eq id }
            .orderBy(BoardPanelsTable.position, SortOrder.ASC)
            .map { it.panel() }
    }

    /** Create a board and any seed panels in one write. */
    fun create(board: StoredBoard, panels: List<StoredPanel>) {
        db.write {
            BoardsTable.insert {
                it[id] = board.id
                it[root] = board.root
                it[name] = board.name
                it[windowLast] = board.windowLast
                it[windowFrom] = board.windowFrom
                it[windowTo] = board.windowTo
                it[baseline] = board.baseline
                it[createdAt] = board.createdAt
                it[updatedAt] = board.updatedAt
            }
            panels.forEach { insert(it) }
        }
    }

    /** Overwrite a board's name and shared filters. Panels are untouched. */
    fun update(board: StoredBoard) {
        db.write {
            BoardsTable.update({ BoardsTable.id eq board.id }) {
                it[name] = board.name
                it[windowLast] = board.windowLast
                it[windowFrom] = board.windowFrom
                it[windowTo] = board.windowTo
                it[baseline] = board.baseline
                it[updatedAt] = board.updatedAt
            }
        }
    }

    /** Delete a board row by id. */
    fun delete(id: String) {
        db.write { BoardsTable.deleteWhere { BoardsTable.id eq id } }
    }

    /** Insert one panel and bump the board's `updatedAt`. */
    fun addPanel(panel: StoredPanel, at: Long) {
        db.write {
            insert(panel)
            touch(panel.boardId, at)
        }
    }

    /** Replace one panel's title, view, spec, and geometry, and bump the board's `updatedAt`. */
    fun updatePanel(panel: StoredPanel) {
        db.write {
            BoardPanelsTable.update({
                (BoardPanelsTable.boardId eq panel.boardId) and (BoardPanelsTable.id eq panel.id)
            }) {
                it[title] = panel.title
                it[view] = panel.view
                it[specJson] = panel.specJson
                it[x] = panel.x
                it[y] = panel.y
                it[w] = panel.w
                it[h] = panel.h
                it[updatedAt] = panel.updatedAt
            }
            touch(panel.boardId, panel.updatedAt)
        }
    }

    /** Remove one panel and bump the board's `updatedAt`. */
    fun removePanel(board: String, panel: String, at: Long) {
        db.write {
            BoardPanelsTable.deleteWhere { (BoardPanelsTable.boardId eq board) and (BoardPanelsTable.id eq panel) }
            touch(board, at)
        }
    }

    /** Apply a new arrangement to the given panels. */
    fun layout(
        board: String,
        places: List<CloudPanelPlace>,
        at: Long,
    ) {
        db.write {
            for (place in places) {
                BoardPanelsTable.update({
                    (BoardPanelsTable.boardId eq board) and (BoardPanelsTable.id eq place.id)
                }) {
                    it[x] = place.x
                    it[y] = place.y
                    it[w] = place.w
                    it[h] = place.h
                    it[updatedAt] = at
                }
            }
            touch(board, at)
        }
    }

    private fun insert(panel: StoredPanel) {
        BoardPanelsTable.insert {
            it[boardId] = panel.boardId
            it[id] = panel.id
            it[position] = panel.position
            it[title] = panel.title
            it[view] = panel.view
            it[specJson] = panel.specJson
            it[x] = panel.x
            it[y] = panel.y
            it[w] = panel.w
            it[h] = panel.h
            it[createdAt] = panel.createdAt
            it[updatedAt] = panel.updatedAt
        }
    }

    /** Sets the board's `updatedAt` to [at]. */
    private fun touch(
        board: String,
        at: Long,
    ) {
        BoardsTable.update({ BoardsTable.id eq board }) { it[updatedAt] = at }
    }

    private fun ResultRow.board() = StoredBoard(
        id = this[BoardsTable.id],
        root = this[BoardsTable.root],
        name = this[BoardsTable.name],
        windowLast = this[BoardsTable.windowLast],
        windowFrom = this[BoardsTable.windowFrom],
        windowTo = this[BoardsTable.windowTo],
        baseline = this[BoardsTable.baseline],
        createdAt = this[BoardsTable.createdAt],
        updatedAt = this[BoardsTable.updatedAt],
    )

    private fun ResultRow.panel() = StoredPanel(
        boardId = this[BoardPanelsTable.boardId],
        id = this[BoardPanelsTable.id],
        position = this[BoardPanelsTable.position],
        title = this[BoardPanelsTable.title],
        view = this[BoardPanelsTable.view],
        specJson = this[BoardPanelsTable.specJson],
        x = this[BoardPanelsTable.x],
        y = this[BoardPanelsTable.y],
        w = this[BoardPanelsTable.w],
        h = this[BoardPanelsTable.h],
        createdAt = this[BoardPanelsTable.createdAt],
        updatedAt = this[BoardPanelsTable.updatedAt],
    )
}
