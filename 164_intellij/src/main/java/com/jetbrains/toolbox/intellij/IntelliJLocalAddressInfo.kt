/*
 * Pairs a base URL with a token; lastModified is private, so it has no public getter.
 */
package com.jetbrains.toolbox.intellij

import kotlin.time.Instant

data class IntelliJLocalAddressInfo(
    val baseUrl: String,
    val token: String,
    private val lastModified: Instant,
)
