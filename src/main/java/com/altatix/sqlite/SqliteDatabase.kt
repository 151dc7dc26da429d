package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.sqlite.SQLiteConfig

/**
 * A SQLite [file] opened through Exposed, with foreign keys enforced. The [schemas]' tables are
 * created when missing. Writes run one at a time.
 */
class SqliteDatabase(
    file: Path,
    vararg schemas: Schema,
) {
    private val database: Database
    private val writing = Any()

    init {
        file.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        val url = "jdbc:sqlite:${file.toAbsolutePath()}"
        val config = SQLiteConfig().apply { enforceForeignKeys(true) }
        database = Database.connect({ config.createConnection(url) })
        write {
            schemas.forEach { SchemaUtils.create(*it.tables.toTypedArray()) }
        }
    }

    /** Runs [block] in a transaction that only reads. */
    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    /** Runs [block] in a transaction that writes, one at a time. */
    fun <T> write(block: JdbcTransaction.() -> T): T =
        synchronized(writing) { transaction(database) { block() } }

    /** A module's tables, named by [namespace], at schema [version]. */
    data class Schema(
        val namespace: String,
        val tables: List<Table>,
        val version: Int,
    )
}
