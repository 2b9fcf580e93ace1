/*
 * Resolves the target id carried by a parsed item's handle to an absolute path inside the item's
 * own path. FileCopier.resolveInside does the resolving. Both an empty id and any throwable raised
 * during resolution produce null, and the throwable is passed to the logger first.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class PathResolver2 private constructor() {

    /**
     * Resolves the handle's target id against the path of [parseResult].
     * Returns null when the target id is empty or cannot be resolved.
     */
    fun resolvePath(parseResult: Checks): String? {
        val data = parseResult.getHandle().getTarget()

        val item = data.getTargetId()

        // An empty id is rejected before any file object is built.
        if (item.isEmpty()) {
            return null
        }

        // Catching Throwable turns every resolution failure, errors included, into a logged null.
        val file = try {
            FileCopier.resolveInside(File(parseResult.getPath()), data.getTargetId())
        } catch (e: Throwable) {
            W7.i.c(e)
            return null
        }
        return file.absolutePath
    }

    companion object {
        private val encodedName: String = xorDecode(
            0x71,
            toXorChars("")
        )

        @JvmStatic
        private fun xorDecode(key: Int, bytes: CharArray): String {
            for (i in bytes.indices) {
                // The mask repeats every seven chars, indexed by position modulo 7.
                val xk = when (i % 7) {
                    0 -> 62
                    1 -> 76
                    2 -> 58
                    3 -> 38
                    4 -> 54
                    5 -> 20
                    else -> 93
                }
                bytes[i] = (bytes[i].code xor (key xor xk)).toChar()
            }
            return String(bytes).intern()
        }

        @JvmStatic
        private fun toXorChars(input: String): CharArray {
            val chars = input.toCharArray()
            // Single-char inputs get an extra XOR before unmasking.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x5d).toChar()
            return chars
        }
    }
}
