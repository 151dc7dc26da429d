/*
 * Unchecked error pairing a numeric status, such as 501, with a message.
 */
package com.altatix.cloud

class CloudException(val status: Int, override val message: String) : RuntimeException(message)
