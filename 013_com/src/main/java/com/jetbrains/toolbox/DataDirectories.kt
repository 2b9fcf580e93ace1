/*
 * Picks the data directory from a system property and falls back to AppPaths.configDir when it is
 * unset. The property name is decoded once when the file loads, using the same per-char XOR as the
 * helpers below, with their own key bytes.
 */
package com.jetbrains.toolbox

import java.io.File

private val propertyName = decodeString(56, prepareKey(""))

fun getDataDirectory(): File = System.getProperty(propertyName)?.let(::File) ?: AppPaths.configDir

private fun prepareKey(s: String): CharArray {
    val r = s.toCharArray()
    if (r.size < 2) r[0] = (r[0].code xor 2).toChar()
    return r
}

private fun decodeString(
    i: Int,
    cs: CharArray,
): String {
    for ((j, ch) in cs.withIndex()) {
        val keyByte = when (j % 7) {
            0 -> 116
            1 -> 27
            2 -> 54
            3 -> 122
            4 -> 42
            5 -> 99
            else -> 2
        }
        // XOR with the same values is its own inverse.
        cs[j] = (ch.code xor (i xor keyByte)).toChar()
    }
    return String(cs).intern()
}
