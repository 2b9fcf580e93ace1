package com.jetbrains.toolbox.platform.navigation

import com.jetbrains.rhizomedb.ChangeScope
import java.net.URI

/**
 * Builds a `main-window:` uri addressing [route].
 *
 * The authority is the route, the path is an optional per-route address, and [params] are encoded
 * as a query string consumed by the handler.
 */
fun mainWindowUri(route: String, path: String?, params: Map<String, String>): URI {
    // An empty map yields no query at all rather than an empty one.
    val query = if (params.isEmpty()) null else params.entries.joinToString("&") { (k, v) -> "${escapeQueryPart(k)}=${escapeQueryPart(v)}" }
    // With an authority present, a non-null path must start with '/', otherwise URISyntaxException
    // is thrown.
    return URI("main-window", route, path, query, null)
}

/** The query parameters of `this` uri, decoded from the URI-encoded query string. */
fun URI.queryParams(): Map<String, String> {
    val query = query ?: return emptyMap()
    if (query.isEmpty()) return emptyMap()
    return query.split('&').filter { it.isNotEmpty() }.associate { pair ->
        val idx = pair.indexOf('=')
        // Split at the first '=': "a=b=c" gives a to "b=c", and "flag" gives flag to "". A
        // repeated key keeps its last value.
        if (idx < 0) unescapeQueryPart(pair) to "" else unescapeQueryPart(pair.substring(0, idx)) to unescapeQueryPart(pair.substring(idx + 1))
    }
}

private fun escapeQueryPart(s: String): String =
    s.replace("%", "%25").replace("&", "%26").replace("=", "%3D")

private val queryPartEscape = Regex("%(25|26|3D)")

private fun unescapeQueryPart(s: String): String =
    queryPartEscape.replace(s) { m ->
        when (m.groupValues[1]) {
            "25" -> "%"
            "26" -> "&"
            else -> "="
        }
    }

/**
 * Requests the main window open [route] at [path], carrying [params].
 * Returns the created [MainWindowNavigationRequestEntity].
 */
context(_: ChangeScope)
fun requestMainWindowNavigation(
    route: String,
    path: String? = null,
    params: Map<String, String> = emptyMap(),
): MainWindowNavigationRequestEntity = MainWindowNavigationRequestEntity.new(mainWindowUri(route, path, params))
