package com.jetbrains.toolbox.platform.oauth.client

import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.path

/**
 * The well-known URL of [name] for this URL (RFC 8414, RFC 9728): `/.well-known/<name>` goes
 * between the host and the URL's own path, e.g. `https://a.example/mcp` gives
 * `https://a.example/.well-known/oauth-protected-resource/mcp`.
 */
fun Url.wellKnown(name: String): Url {
  val ownPath = segments.filter { it.isNotEmpty() }
  return URLBuilder(this).apply {
    parameters.clear()
    fragment = ""
    path(".well-known", name, *ownPath.toTypedArray())
  }.build()
}
