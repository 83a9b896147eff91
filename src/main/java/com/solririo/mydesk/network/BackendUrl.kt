/*
 * Checks a typed server address: trimmed, absolute, with a host, and https unless allowHttp lets
 * plain http through too. Returns the address to use, or null.
 */
package com.solririo.mydesk.network

import java.net.URI

fun validatedBackendUrl(text: String, allowHttp: Boolean): String? {
    val value = text.trim()
    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase()
    if (scheme != "https" && !(allowHttp && scheme == "http")) return null
    return value.takeIf { !uri.host.isNullOrEmpty() }
}
