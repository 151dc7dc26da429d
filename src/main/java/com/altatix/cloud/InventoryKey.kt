/*
 * Value key whose equality covers all four fields; region may be null.
 */
package com.altatix.cloud

data class InventoryKey(
    val connection: String,
    val checkedAt: Long,
    val service: String,
    val region: String?,
)
