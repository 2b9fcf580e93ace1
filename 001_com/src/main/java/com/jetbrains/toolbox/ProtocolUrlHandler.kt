/*
 * Routes protocol URLs by scheme, host and path. URIs that fail to parse, and URIs with another
 * scheme, are logged and dropped. One host is dispatched by path, and every other host goes to
 * defaultHandler. Each literal compared against comes from the strings table, which the companion
 * fills once at class load by decoding two blobs.
 */
package com.jetbrains.toolbox

import java.net.URI
import org.tinylog.kotlin.Logger

class ProtocolUrlHandler (
    private val defaultHandler: DefaultUrlHandler,
    private val pathHandler: PathUrlHandler,
    private val settingsManager: SettingsManager,
    private val installerHandler: InstallerHandler,
    private val notifier: Notifier
) {

    suspend fun handleUrl(protocolUrl: String) {
        val uri: URI = try {
            URI(protocolUrl)
        } catch (e: Throwable) {
            // Unparsable input is logged and ignored rather than thrown to the caller.
            Logger.b(strings[14] + e.message)
            return
        }
        if (uri.scheme != strings[8])  {
            Logger.info(strings[6] + uri.scheme)
            return
        }
        if (uri.host == strings[10])  {
            when (uri.path) {
                strings[9] -> {
                    pathHandler.handleProtocolUrl(protocolUrl)
                    return
                }
                else -> {
                    if (uri.path.startsWith(strings[18]))  {
                        try {
                            installerHandler.handleProtocolUrl(protocolUrl)
                        } catch (e: Throwable) {
                            val message = e.message ?: i18n.tr(strings[23])
                            notifier.showError(message)
                        }
                        return
                    }
                    // Paths outside this prefix stop here, so the second when only sees prefixed
                    // paths.
                    if (uri.path.startsWith(strings[7]) == false) return
                }
            }
            when (uri.path) {
                strings[13] -> {
                    // Both branches call applySettings with an identity transform, so the current
                    // settings are re-applied unchanged before the info notice.
                    settingsManager.applySettings { it }
                    Logger.info(strings[5])
                    notifier.showInfo(i18n.tr(strings[0]))
                }
                strings[4] -> {
                    settingsManager.applySettings { it }
                    Logger.info(strings[24])
                    notifier.showInfo(i18n.tr(strings[21]))
                }
                else -> return
            }
        } else {
            defaultHandler.handleUrl(protocolUrl)
        }
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        private val strings: Array<String>

        init {
            val table = arrayOfNulls<String>(25)
            // The table is stored as two encrypted blobs of chunks; each chunk after the first
            // is preceded by a char holding its length
            val next = decodeBlob("", '\u0015'.code, 113, table, 0)
            decodeBlob("", '('.code, 75, table, next)
            strings = table as Array<String>
        }

        /**
         * Decodes each chunk of a blob into table from start onward and returns the next free
         * index. offset starts at -1 so that the first increment lands on 0; after that, offset
         * sits on a length char, and the increment skips past it. With a firstLength of 3, the
         * first chunk is chars 0..2, blob[3] gives the next length, and that chunk starts at 4.
         */
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var offset = -1
            while (true) {
                offset++
                table[index++] = decrypt(key, unmaskShortChunk(blob.substring(offset, offset + length)))
                offset += length
                if (offset >= blob.length) return index
                length = blob[offset].code
            }
        }

        private fun unmaskShortChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Single-char chunks get an extra XOR with 0x43 before decrypt, while longer chunks
            // pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x43).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with position, so index 8 uses the same mask as index 1 (8 % 7 =
                // 1).
                val mask = when (i % 7) {
                    0 -> 33
                    1 -> 76
                    2 -> 74
                    3 -> 2
                    4 -> 65
                    5 -> 90
                    else -> 67
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
