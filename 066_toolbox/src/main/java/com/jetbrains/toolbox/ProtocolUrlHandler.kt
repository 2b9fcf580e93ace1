/*
 * Routes an incoming URL string by checking, in order, its scheme, its host and then its path
 * against entries of a decoded string table. Unparseable URLs and other schemes are logged and
 * dropped, and an unmatched host goes to the application manager. Matching paths go to the link
 * handler or the fallback auth manager, or apply a settings update and show a notice. The table is
 * built once when the companion object initialises, so every lookup indexes the same array.
 */
package com.jetbrains.toolbox

import java.net.URI

import org.tinylog.kotlin.Logger

class ProtocolUrlHandler(
    private val primaryHandler: ApplicationManager,
    private val tokenHandler: ProtocolLinkHandler,
    private val settings: SettingsManager,
    private val fallbackHandler: AuthManager2,
    private val notifier: ErrorDialogService
) {

    /**
     * The host check comes before every path check, so path rules apply only to the matching host;
     * a path that fits no rule returns without doing anything.
     */
    suspend fun handleUrl(rawUrl: String) {
        // Any failure to build the URI is logged with its message and ends handling.
        val uri = try {
            URI(rawUrl)
        } catch (exception: Throwable) {
            Logger.b(strings[23] + exception.message)
            return
        }

        if (uri.scheme != strings[9]) {
            Logger.info(strings[5] + uri.scheme)
            return
        }

        if (uri.host != strings[14]) {
            primaryHandler.processAddress(rawUrl)
            return
        }

        if (uri.path == strings[22]) {
            tokenHandler.handleProtocolUrl(rawUrl)
            return
        }

        // Only this handler's errors are caught and shown to the user; errors from the other two
        // handlers propagate to the caller.
        if (uri.path.startsWith(strings[3])) {
            try {
                fallbackHandler.handleProtocolUrl(rawUrl)
            } catch (exception: Throwable) {
                handleError(exception)
                return
            }
            return
        }

        // Within this prefix only two exact paths act, each applying its own settings update,
        // logging, and showing a translated notice.
        if (uri.path.startsWith(strings[0])) {
            if (uri.path == strings[12]) {
                settings.update(FirstProtocolSettingsUpdate)
                Logger.info(strings[17])
                notifier.show(i18n.tr(strings[6]))
                return
            }
            if (uri.path == strings[7]) {
                settings.update(SecondProtocolSettingsUpdate)
                Logger.info(strings[13])
                notifier.show(i18n.tr(strings[4]))
                return
            }
        }
    }

    private suspend fun handleError(exception: Throwable) {
        // Uses a translated default text when the exception carries no message.
        val message = exception.message ?: i18n.tr(strings[21])
        notifier.showError(message)
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // The table is decoded in two passes over length-prefixed chunks, each pass with its own key.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(25)
            var count = 0
            var source = ""
            var length = source.length
            var chunkLength = 10
            var index = -1
            var key = 31
            var secondPass = false
            while (true) {
                index++
                val chunk = source.substring(index, index + chunkLength)
                result[count++] = decrypt(key, mask(chunk))
                index += chunkLength
                if (index < length) {
                    // The character right after each chunk holds the length of the next chunk.
                    chunkLength = source[index].code
                    continue
                }
                if (secondPass) {
                    break
                }
                source = ""
                length = source.length
                chunkLength = 26
                index = -1
                key = 5
                secondPass = true
            }
            return result as Array<String>
        }

        /**
         * Only a one-character chunk is changed, by XOR with 0x7c; longer chunks pass through as
         * they are.
         */
        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7c).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            // Each character is XORed with the pass key combined with a salt picked by its
            // position modulo 7, so the salts repeat every seven characters.
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 59
                    1 -> 21
                    2 -> 112
                    3 -> 97
                    4 -> 84
                    5 -> 4
                    else -> 124
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
