package com.jetbrains.toolbox.network

/** Where a set of custom request headers comes from. */
enum class CustomHeaderSource {
  USER_DEFINED,
  ENTERPRISE,
}

/** Gives headers that are added to every request the application sends. */
interface CustomHeaderContributor {
  val source: CustomHeaderSource

  /** The headers to add now; asked again for each request. */
  fun customHeaders(): Map<String, String>
}

/** The headers of all contributors, in list order; a later contributor's value wins for the same name. */
fun List<CustomHeaderContributor>.allHeadersFrom(): Map<String, String> =
  fold(emptyMap()) { headers, contributor -> headers + contributor.customHeaders() }
