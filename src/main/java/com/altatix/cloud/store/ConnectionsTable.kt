/*
 * Defines, with the Exposed library, a "connections" table keyed by a text id, holding mostly text
 * columns and two long columns.
 */
package com.altatix.cloud.store

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

object ConnectionsTable : Table("connections") {
    val id = text("id")
    val name = text("name")
    val provider = text("provider")
    val ref = text("ref")
    val kind = text("kind")
    /**
     * This and the other nullable columns may be left unset on insert and read back as null.
     */
    val keysHint = text("keys_hint").nullable()
    val regions = text("regions")
    val scope = text("scope").nullable()
    val root = text("root").nullable()
    val account = text("account").nullable()
    val accountName = text("account_name").nullable()
    val principal = text("principal").nullable()
    val access = text("access").nullable()
    val connectedAt = long("connected_at")
    val checkedAt = long("checked_at").nullable()

    /**
     * A second row with an existing id breaks the primary-key constraint.
     */
    override val primaryKey = PrimaryKey(id)
}
