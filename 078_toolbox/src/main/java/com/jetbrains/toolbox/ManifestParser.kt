/*
 * Applies B3's c to the source once, at construction, and exposes items 2, 7, 8 and 11 of that one
 * result.
 */
package com.jetbrains.toolbox

import kotlin.text.B3

class ManifestParser(source: String) {
    private val parser = B3(PATTERN)
    private val document = parser.c(source)

    /**
     * Unlike the other getters, a null anywhere in this chain gives an empty string, not null.
     */
    val name: String
        get() = document?.c()?.a(2)?.a() ?: ""

    val url: String?
        get() = document?.c()?.a(7)?.a()

    val checksum: String?
        get() = document?.c()?.a(8)?.a()

    val size: String?
        get() = document?.c()?.a(11)?.a()

    companion object {
        private const val PATTERN = ""
    }
}
