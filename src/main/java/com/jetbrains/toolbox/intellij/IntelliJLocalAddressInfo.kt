/*
 * Holds a local base URL, its token and a last-modified instant.
 */
package com.jetbrains.toolbox.intellij

import kotlinx.datetime.Instant

data class IntelliJLocalAddressInfo(
  val baseUrl: String,
  val token: String,
  val lastModified: Instant,
)
