/*
 * Holds one page of id strings plus a nullable next value, compared by value as a data class.
 */
package com.altatix.cloud.xray

data class XRaySummaryPage(val ids: List<String>, val next: String?)
