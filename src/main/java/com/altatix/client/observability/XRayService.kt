package com.altatix.client.observability

/** One service of the X-Ray service graph, with its request and error counts over the window. */
data class XRayService(
    val name: String,
    val type: String?,
    val requests: Long?,
    val errors: Long?,
)
