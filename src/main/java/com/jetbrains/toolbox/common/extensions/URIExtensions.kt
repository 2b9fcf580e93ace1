package com.jetbrains.toolbox.common.extensions

import java.net.URI

fun URI.parseQuery(): Map<String, String> {
  return parseParameters(query)
}

/** The key=value pairs of the URI's fragment (the part after '#'), read like the query's. */
fun URI.parseFragment(): Map<String, String> = parseParameters(fragment)

private fun parseParameters(input: String?): Map<String, String> {
  if(input.isNullOrBlank()) return emptyMap()
  // Pairs without '=' are dropped, and a repeated key keeps its last value.
  return input.split("&")
    .map { it.split("=", limit = 2).map { it.replace('+', ' ') } }
    .filter { it.size == 2 }
    .associateBy({ it[0] }, { it[1] })
}

val URI.queryParameters: Map<String, String>
  get() = parseParameters(query)

/**
 * The same URI with [path] in place of its path; scheme, authority, query and fragment are kept.
 */
fun URI.withPath(path: String): URI = URI(scheme, authority, path, query, fragment)

/** The same URI with name=value added to its fragment's pairs, joined by '&' as [parseFragment] reads them. */
fun URI.addFragmentParameter(name: String, value: String): URI =
  URI(scheme, authority, path, query, listOfNotNull(fragment?.takeIf { it.isNotEmpty() }, "$name=$value").joinToString("&"))
