package com.altatix.cloud.provider.aws.browse

/** Small helpers shared by the browse handlers. */
object Facts {

    /** Drops null and blank facts, keeps the rest, in the order given. */
    fun of(vararg pairs: Pair<String, Any?>): Map<String, String> =
        pairs.mapNotNull { (k, v) -> v?.toString()?.takeIf { it.isNotBlank() }?.let { k to it } }.toMap(LinkedHashMap())

    fun bytes(n: Long?): String? {
        if (n == null) return null
        val units = listOf("B", "KB", "MB", "GB", "TB", "PB")
        var v = n.toDouble()
        var u = 0
        while (v >= 1024 && u < units.lastIndex) { v /= 1024; u++ }
        return if (u == 0) "$n B" else "%.1f %s".format(v, units[u])
    }

    /** Last segment of an ARN or path — "…/my-table" → "my-table". */
    fun tail(arn: String?): String? = arn?.substringAfterLast('/')?.substringAfterLast(':')
}
