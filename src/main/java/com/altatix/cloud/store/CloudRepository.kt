/*
 * Stores cloud connections and an activity log in SQLite through Exposed, mapping each table row
 * to and from StoredConnection or CloudActivityResponse. Connection regions and access lists are
 * held as JSON text. Every read runs inside db.read and every change inside db.write. record
 * inserts an entry and trims the log in the same write block, and activity caps how many rows it
 * returns at keep.
 */
package com.altatix.cloud.store

import com.altatix.client.Json
import com.altatix.client.response.cloud.CloudAccessResponse
import com.altatix.client.response.cloud.CloudActivityResponse
import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

/**
 * keep is how many of the newest activity rows survive each record call, and also the upper bound
 * for activity's limit; a keep below 1 makes coerceIn(1, keep) throw.
 */
class CloudRepository(
    internal val db: SqliteDatabase,
    private val keep: Int = KEEP,
) {

    /**
     * Returns the newest connection first, ordered by connectedAt descending.
     */
    fun connections(): List<StoredConnection> =
        db.read {
            ConnectionsTable
                .selectAll()
                .orderBy(ConnectionsTable.connectedAt, SortOrder.DESC)
                .map { connection(it) }
        }

    /**
     * Returns null when no row has this id.
     */
    fun connection(id: String): StoredConnection? =
        db.read {
            ConnectionsTable
                .selectAll()
                .where { ConnectionsTable.id eq id }
                .firstOrNull()
                ?.let { connection(it) }
        }

    fun add(connection: StoredConnection) {
        db.write {
            ConnectionsTable.insert {
                it[id] = connection.id
                it[name] = connection.name
                it[provider] = connection.provider
                it[ref] = connection.ref
                it[kind] = connection.kind
                it[keysHint] = connection.keysHint
                it[regions] = Json.write(connection.regions)
                it[scope] = connection.scope
                it[root] = connection.root
                it[account] = connection.account
                it[accountName] = connection.accountName
                it[principal] = connection.principal
                // An empty access list is written as NULL, and connection(row) reads NULL back as
                // an empty list, so the empty case survives a round trip.
                it[access] = connection.access.takeIf { list -> list.isNotEmpty() }?.let { list -> Json.write(list) }
                it[connectedAt] = connection.connectedAt
                it[checkedAt] = connection.checkedAt
            }
        }
    }

    /** Store the latest access check result and when it ran. */
    fun checked(
        id: String,
        access: List<CloudAccessResponse>,
        at: Long,
    ) {
        db.write {
            // Only rows with a matching id change, so an unknown id updates nothing and raises no
            // error. Unlike add, an empty list here goes through Json.write instead of becoming
            // NULL, but both cases read back as an empty list.
            ConnectionsTable.update({ ConnectionsTable.id eq id }) {
                it[ConnectionsTable.access] = Json.write(access)
                it[checkedAt] = at
            }
        }
    }

    fun remove(id: String) {
        db.write {
            // Only the connection row is deleted; activity rows with this connectionId stay in
            // ActivityTable.
            ConnectionsTable.deleteWhere { ConnectionsTable.id eq id }
        }
    }

    /** Append one activity entry, then trim entries older than the newest [keep]. */
    fun record(entry: CloudActivityResponse) {
        db.write {
            ActivityTable.insert {
                it[id] = entry.id
                it[connectionId] = entry.connectionId
                it[provider] = entry.provider
                it[operation] = entry.operation
                it[region] = entry.region
                it[at] = entry.at
                it[tookMs] = entry.tookMs
                it[outcome] = entry.outcome
                it[detail] = entry.detail
                it[askedBy] = entry.askedBy
            }
            // Collect the ids past the `keep` newest (at most BEYOND of them), then delete those ids.
            val old = ActivityTable
                .selectAll()
                .orderBy(ActivityTable.at, SortOrder.DESC)
                .limit(BEYOND)
                .offset(keep.toLong())
                .map { it[ActivityTable.id] }
            // Example: with keep 2000 and 2005 rows, offset 2000 selects the 5 oldest and they are
            // deleted. If more than BEYOND rows lie past keep, one call removes only 10,000 of
            // them, and later calls remove the rest. Rows sharing the same at value at the
            // boundary have no fixed order, so it is not fixed which of them is dropped.
            if (old.isNotEmpty()) ActivityTable.deleteWhere { ActivityTable.id inList old }
        }
    }

    fun activity(limit: Int): List<CloudActivityResponse> =
        db.read {
            ActivityTable
                .selectAll()
                .orderBy(ActivityTable.at, SortOrder.DESC)
                .limit(limit.coerceIn(1, keep))
                .map { activity(it) }
        }

    private fun connection(row: ResultRow) =
        StoredConnection(
            id = row[ConnectionsTable.id],
            name = row[ConnectionsTable.name],
            provider = row[ConnectionsTable.provider],
            ref = row[ConnectionsTable.ref],
            kind = row[ConnectionsTable.kind],
            keysHint = row[ConnectionsTable.keysHint],
            regions = Json.mapper.readValue(row[ConnectionsTable.regions], Array<String>::class.java).toList(),
            scope = row[ConnectionsTable.scope],
            root = row[ConnectionsTable.root],
            account = row[ConnectionsTable.account],
            accountName = row[ConnectionsTable.accountName],
            principal = row[ConnectionsTable.principal],
            access =
                row[ConnectionsTable.access]
                    ?.let { Json.mapper.readValue(it, Array<CloudAccessResponse>::class.java).toList() }
                    ?: emptyList(),
            connectedAt = row[ConnectionsTable.connectedAt],
            checkedAt = row[ConnectionsTable.checkedAt],
        )

    private fun activity(row: ResultRow) =
        CloudActivityResponse(
            id = row[ActivityTable.id],
            connectionId = row[ActivityTable.connectionId],
            provider = row[ActivityTable.provider],
            operation = row[ActivityTable.operation],
            region = row[ActivityTable.region],
            at = row[ActivityTable.at],
            tookMs = row[ActivityTable.tookMs],
            outcome = row[ActivityTable.outcome],
            detail = row[ActivityTable.detail],
            askedBy = row[ActivityTable.askedBy],
        )

    companion object {
        // Default for keep when none is passed to the constructor.
        const val KEEP = 2000

        /** Most old activity rows removed by one trim. */
        private const val BEYOND = 10_000
    }
}
