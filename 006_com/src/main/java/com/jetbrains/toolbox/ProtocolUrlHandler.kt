/*
 * Routes a protocol URL: it parses it, drops it when parsing fails or the scheme does not match,
 * then dispatches on host and path. One host is handled locally by the update handler,
 * channel-manager login, or a toonMode settings toggle with a notice. Any other host goes to the
 * update installer's connectTo. Host, path and message keys come from a table built once when the
 * companion object loads.
 */
package com.jetbrains.toolbox

import java.net.URI
import org.tinylog.kotlin.Logger

class ProtocolUrlHandler(private val apiHandler: UpdateInstaller, private val updateHandler: ProtocolHandler, private val settingsManager: SettingsManager, private val pathHandler: ChannelManager, private val notifier: Notifier) {

    suspend fun handleProtocolUrl(protocolUrl: String) {
        // Any parse failure is logged and the URL is ignored.
        val uri = try {
            URI(protocolUrl)
        } catch (t: Throwable) {
            Logger.b(strings[15] + t.message)
            return
        }

        if (uri.scheme != strings[21]) {
            Logger.info(strings[9] + uri.scheme)
            return
        }

        when {
            uri.host == strings[17] -> {
                when {
                    // This exact-path test runs before the prefix branches, so it wins even where
                    // a prefix below would also match.
                    uri.path == strings[10] -> updateHandler.handleUrl(protocolUrl)
                    uri.path.startsWith(strings[8]) -> {
                        try {
                            pathHandler.loginWithUrl(protocolUrl)
                        } catch (t: Throwable) {
                            // Falls back to a translated generic message when the exception
                            // carries none.
                            val message = t.message ?: getI18n().tr(strings[14])
                            notifier.showError(message)
                        }
                    }
                    uri.path.startsWith(strings[18]) -> {
                        // Under this prefix only two exact paths act; any other path with it is
                        // silently ignored.
                        if (uri.path == strings[6]) {
                            settingsManager.update { it.copy(toonMode = true) }
                            Logger.info(strings[13])
                            notifier.showInfo(getI18n().tr(strings[22]))
                        } else if (uri.path == strings[1]) {
                            settingsManager.update { it.copy(toonMode = false) }
                            Logger.info(strings[5])
                            notifier.showInfo(getI18n().tr(strings[11]))
                        }
                    }
                }
            }
            else -> apiHandler.connectTo(protocolUrl)
        }
    }

    companion object {
        private val strings: Array<String>

        // Decodes the obfuscated string table in fixed-length chunks from two blobs
        init {
            val table = Array(25) { "" }
            var count = 0
            var blob = ""
            var length = blob.length
            var chunk = '2'.code
            var index = -1
            var key = 93
            var lastBlob = false
            while (true) {
                index++
                table[count++] = decode(key, toMaskedChars(blob.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = blob[index].code
                    continue
                }
                if (lastBlob) break
                blob = ""
                length = blob.length
                chunk = '\b'.code
                index = -1
                key = 78
                lastBlob = true
            }
            strings = table
        }

        private fun toMaskedChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x23).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a mask that repeats every 7 positions; e.g. with key 93
         * the first char uses 93 xor 48 = 109. The result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 48
                    1 -> 62
                    2 -> 35
                    3 -> 32
                    4 -> 94
                    5 -> 36
                    else -> 35
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
