package com.jetbrains.app.oauth

import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.path

/**
 * Builds a "well-known" URL based on the given [url] and a [wellKnownName], placing
 * ".well-known" and [wellKnownName] before the path segments of [url].
 */
internal fun wellKnownUrl(url: Url, wellKnownName: String): Url {
  val serverPathSegments = url.segments
  return URLBuilder(url).apply {
    // Existing segments go after the name: path /a/b with name x becomes /.well-known/x/a/b.
    path(".well-known", wellKnownName, *serverPathSegments.toTypedArray())
  }.build()
}
