/*
 * Turns a URI's query into a map. Pairs are split on '&' and then on the first '=', '+' becomes a
 * space, and pieces without '=' are dropped.
 */
package com.jetbrains.toolbox.common.extensions

import java.net.URI

fun URI.parseQuery(): Map<String, String> {
  return parseParameters(query)
}

private fun parseParameters(input: String?): Map<String, String> {
  return if (input == null || input.isBlank()) {
    mapOf()
  } else {
    // Because split uses a limit of 2, "a=b=c" gives key "a" and value "b=c". With a repeated key,
    // associate keeps the last value.
    input.split("&").map { param -> param.split("=", limit = 2).map { it.replace('+',' ') } }
      .filter { it.size == 2 }
      .associate { it[0] to it[1] }
  }
}
