package com.altatix.cloud.store

import com.altatix.sqlite.SqliteDatabase

/** The "cloud" schema: connections, the activity log, and dashboards with their panels. */
object CloudSchema {
    val schema: SqliteDatabase.Schema =
        SqliteDatabase.Schema(
            namespace = "cloud",
            tables =
                listOf(
                    ConnectionsTable,
                    ActivityTable,
                    BoardsTable,
                    BoardPanelsTable,
                ),
            version = 2,
        )
}
