/*
 * Classifies an ICE candidate line by the word after " typ ", mapping missing or unrecognized
 * types to "unknown".
 */
@file:JvmName("IceAnswerWindowKt")

package com.solririo.mydesk.network

internal fun iceCandidateKind(line: String): String {
    val kind = line.substringAfter(" typ ", "").substringBefore(' ').trimEnd()
    return when (kind) { "host", "srflx", "relay", "prflx" -> kind; else -> "unknown" }
}
