/*
 * Routes an incoming protocol URL. The text is parsed into a URI and dropped if the scheme is not
 * the expected one, then it is dispatched on host and path. For one host, an exact path goes to
 * DeepLinkHandler, one path prefix goes to the login handler with failures shown as alerts, and
 * another prefix selects one of two settings updates that are logged and confirmed to the user.
 * Any other host, including a null host, has the raw URL forwarded to ApplicationManager. All
 * literal names come from a companion string table that is decoded once.
 */
package com.jetbrains.toolbox

import java.net.URI

import org.tinylog.kotlin.Logger

class UrlRouter(
    private val applicationManager: ApplicationManager,
    private val linkHandler: DeepLinkHandler,
    private val settingsManager: SettingsManager,
    private val projectLinkHandler: ApiService,
    private val errorReporter: Notifier
) {
    suspend fun handleUrl(protocolUrl: String) {
        val uri: URI
        // The URI constructor throws on malformed text; catching Throwable ends handling after
        // logging the message, so no handler sees the URL.
        try {
            uri = URI(protocolUrl)
        } catch (e: Throwable) {
            Logger.b(strings[5] + e.message)
            return
        }
        // String equality makes this check case-sensitive, and a relative URI with a null scheme
        // also fails it and is dropped.
        if (uri.scheme != strings[8]) {
            Logger.info(strings[10] + uri.scheme)
            return
        }
        when (uri.host) {
            strings[15] -> {
                // Branches are tried in order, so the exact path wins over the prefix checks, and
                // a path that matches no branch does nothing.
                when {
                    uri.path == strings[7] -> linkHandler.handleProtocolUrl(protocolUrl)

                    uri.path.startsWith(strings[21]) -> {
                        try {
                            // Any failure here becomes a user alert instead of propagating, and a
                            // translated fallback text is used when the exception has no message.
                            projectLinkHandler.handleProtocolLogin(protocolUrl)
                        } catch(t:Throwable) {
                            errorReporter.showAlert(t.message ?: i18n.tr(strings[14]))
                        }
                    }

                    uri.path.startsWith(strings[1]) -> {
                        // Under this prefix only two exact paths act, and any other path under it
                        // is ignored without a log.
                        when (uri.path) {
                            strings[16] -> {
                                // The setting is saved first, so the log and the confirmation
                                // happen only if updateSettings returns without throwing.
                                settingsManager.updateSettings(AutoUpdateSetting(true))
                                Logger.info(strings[4])
                                errorReporter.showMessage(i18n.tr(strings[0]))
                            }

                            strings[22] -> {
                                settingsManager.updateSettings(CheckUpdateSetting(true))
                                Logger.info(strings[23])
                                errorReporter.showMessage(i18n.tr(strings[12]))
                            }
                        }
                    }
                }
            }

            else -> {
                // The original string is forwarded, not the parsed URI, so the receiver gets the
                // exact text that came in.
                applicationManager.sendAddress(protocolUrl)
            }
        }
    }

    companion object {
        private val strings: Array<String>

        // Decodes the string table from its two encoded parts
        init {
            // Fills 25 slots from two encoded parts. Each chunk's length comes from the char
            // before it, and the second part uses its own key and starting length.
            val decoded = arrayOfNulls<String>(25)
            var count = 0
            var encoded = ""
            var length = "".length
            var chunkLength = '\u0015'.code
            var offset = -1
            var key = 61
            var lastPart = false
            while (true) {
                offset++
                decoded[count++] = decipher(key, toCharBuffer(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = encoded[offset].code
                    continue
                }
                if (lastPart) break
                encoded = ""
                length = "".length
                chunkLength = '\u0016'.code
                offset = -1
                key = 23
                lastPart = true
            }
            strings = decoded as Array<String>
        }

        private fun toCharBuffer(string: String): CharArray {
            var charBuffer = string.toCharArray()
            if (charBuffer.size < 2) {
                // Only single-char chunks are XORed with 0x68 before deciphering.
                charBuffer[0] = (charBuffer[0].code xor 0x68).toChar()
            }
            return charBuffer
        }

        private fun decipher(key: Int, charBuffer: CharArray): String {
            val result = charBuffer

            for (i in charBuffer.indices) {
                // The per-position constant repeats every 7 chars, combined with the part's key.
                charBuffer[i] = (result[i].code xor key xor when (i % 7) {
                    0 -> 0x9
                    1 -> 0x26
                    2 -> 0x3D
                    3 -> 0x51
                    4 -> 0x4C
                    5 -> 0x39
                    else -> 0x68
                }).toChar()
            }

            return String(result).intern()
        }
    }

}
