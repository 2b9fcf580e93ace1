/*
 * Represents one context registered on the owner's HTTP server and builds URLs under it. resolve
 * concatenates the base URL, the handler's root path and a relative path, dropping empty pieces.
 * close unregisters the context from the owner's server. toString formats the resolved root and
 * the handler's base path between entries of the decoded labels table.
 */
package com.jetbrains.toolbox.http

import com.jetbrains.toolbox.BaseSetting
import com.sun.net.httpserver.HttpContext

class ContextUrl(private val owner: EntryManager, private val baseUrl: String, private val urlSource: HttpRequestHandler, private val httpContext: HttpContext) {
    fun close() {
        // Once removed, the server stops routing requests for this context's path to its handler.
        owner.server.value.removeContext(httpContext)
    }

    fun resolve(relativeUrl: String): String {
        val urlComponents = SettingsState.getSettings()
        return listOf(baseUrl.trimEnd(*charArrayOf()), urlSource.getRootPath().trimEnd(*charArrayOf()), relativeUrl.trimStart(*charArrayOf())).run {
            val result = ArrayList<String>()
            for (element in this) {
                // An empty relative path is skipped, so resolve("") yields base plus root.
                if (element.isEmpty()) continue
                result.add(element)
                // When getSettings() returned non-null, only the first non-empty piece is kept.
                if (urlComponents != null) break
            }
            result
        }.joinToString("").apply {
            // This runs after joining, so replacing the settings with a two-slot null array does
            // not change the returned string.
            if (BaseSetting.isEnabled()) {
                SettingsState.setSettings(arrayOfNulls<BaseSetting>(2))
            }
        }
    }

    override fun toString(): String {
        // A null labels entry is rendered by string interpolation as the text null.
        return "${labels[4]}${this.resolve("")}${labels[1]}${this.urlSource.getBasePath()}${labels[3]}"
    }

    companion object {
        // Decodes the string table, which is packed in two parts with their own keys.
        private val labels: Array<String?> = run {
            val result = arrayOfNulls<String>(7)
            var index = 0
            var packed = ""
            var length = packed.length
            var chunkLength = 7
            var offset = -1
            var key = 47
            var secondPart = false
            // After the first part is used up, the loop restarts on the second part with key 30,
            // then stops when that part ends.
            while (true) {
                // Skips the length char; starting at -1 makes the first chunk begin at index zero.
                offset++
                result[index++] = decode(key, mask(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = packed[offset].code
                    continue
                }
                if (secondPart) break
                packed = ""
                length = packed.length
                chunkLength = 7
                offset = -1
                key = 30
                secondPart = true
            }
            result
        }

        /**
         * Only one-char strings are changed, by an extra XOR on that char; longer strings pass
         * through.
         */
        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 6).toChar()
            }
            return chars
        }

        /**
         * XORs each char with key xor a salt that repeats every seven positions, then interns the
         * result.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 10
                    1 -> 106
                    2 -> 80
                    3 -> 70
                    4 -> 86
                    5 -> 35
                    else -> 6
                }
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
