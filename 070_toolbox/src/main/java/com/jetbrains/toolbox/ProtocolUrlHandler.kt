/*
 * Routes an incoming protocol URL to one of several handlers. handleUrl parses the text as a URI
 * and drops it with a log line if parsing fails or the scheme is wrong. It passes URLs for other
 * hosts to deepLinkHandler and sends URLs for the matched host to login, token or settings
 * handling by path. Every literal compared or logged comes from the companion's strings table.
 */
package com.jetbrains.toolbox

import java.net.URI
import org.tinylog.kotlin.Logger

class ProtocolUrlHandler(
    private val deepLinkHandler: ItemInstaller2,
    private val loginHandler: DeepLinkHandler,
    private val settingsManager: SettingsManager,
    private val addonHandler: AuthTokenRepository,
    private val notifier: Notifier
) {

    /**
     * A path on the matched host that fits none of the checks below is ignored without a log or
     * message.
     */
    suspend fun handleUrl(protocolUrl: String) {
        val uri: URI = try {
            URI(protocolUrl)
        } catch (t: Throwable) {
            Logger.b(strings[18] + t.message)
            return
        }

        if (uri.scheme != strings[12]) {
            Logger.info(strings[21] + uri.scheme)
            return
        }

        if (uri.host != strings[19]) {
            deepLinkHandler.openAddress(protocolUrl)
        } else {

            // This exact-path test runs before the prefix tests and returns, so an equal path
            // reaches only the login handler.
            if (uri.path == strings[24]) {
                loginHandler.handleUrl(protocolUrl)
                return
            }

            if (uri.path.startsWith(strings[10])) {
                try {
                    addonHandler.handleProtocolUrl(protocolUrl)
                } catch (t: Throwable) {
                    // Repository failures are shown to the user instead of propagating, with a
                    // translated fallback when the exception has no message.
                    val msg = t.message ?: i18n.tr(strings[1])
                    notifier.showError(msg)
                }
                return
            }

            if (uri.path.startsWith(strings[2])) {
                // Only two exact paths under this prefix change settings, each applying a
                // different update object.
                if (uri.path == strings[16]) {
                    settingsManager.updateSettings(PrimarySettingsUpdate.INSTANCE)
                    Logger.info(strings[3])
                    notifier.showMessage(i18n.tr(strings[13]))
                    return
                } else if (uri.path == strings[5]) {
                    settingsManager.updateSettings(SecondarySettingsUpdate.INSTANCE)
                    Logger.info(strings[14])
                    notifier.showMessage(i18n.tr(strings[9]))
                    return
                }
            }

        }

    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        private val strings: Array<String>

        // Decodes the string table: two encoded blocks, each a run of length-prefixed chunks
        init {
            val decoded = arrayOfNulls<String>(25)
            var count = 0
            var source = ""
            var chunkLength = 13
            var key = 121
            var index = -1
            var lastBlock = false
            while (true) {
                index++
                decoded[count++] = decode(key, prepare(source.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < source.length) {
                    // The char after each chunk holds the next chunk's length, and the increment
                    // at the loop top then steps past it.
                    chunkLength = source[index].code
                    continue
                }
                if (lastBlock) break
                // the second block is read with another key
                lastBlock = true
                source = ""
                chunkLength = ' '.code
                key = 70
                index = -1
            }
            strings = decoded as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0xd).toChar()
            }
            return cs
        }

        private fun decode(key: Int, cs: CharArray): String {
            for (j in cs.indices) {
                // Each char is XORed with the key XORed with a mask picked by its position modulo
                // 7.
                val mask = when (j % 7) {
                    0 -> 70
                    1 -> 5
                    2 -> 43
                    3 -> 50
                    4 -> 49
                    5 -> 121
                    else -> 13
                }
                cs[j] = (cs[j].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }


}
