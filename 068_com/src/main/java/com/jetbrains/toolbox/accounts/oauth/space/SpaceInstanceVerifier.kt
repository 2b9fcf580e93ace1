/*
 * Turns a typed instance address into a normalized base URL and checks that it responds before
 * returning it. verify trims the input, adds a scheme prefix if needed, parses it with OkHttp and
 * rebuilds it through retrieveDomain. verifySpaceUrl then requests a path under that base. Every
 * failure leaves as InvalidUrlException carrying a UrlError.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.InvalidUrlException
import com.jetbrains.toolbox.UrlError
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.tinylog.kotlin.Logger

class SpaceInstanceVerifier(
    private val downloadManager: DownloadManager
) {

    /**
     * Returns the rebuilt scheme-host string, not the trimmed input, so any path or query the user
     * typed is dropped.
     */
    suspend fun verify(instanceUrl: String): String {
        var normalizedInstanceUrl = instanceUrl.trim()
        // If the input starts with neither of two table prefixes, a third table string is put in
        // front, so a bare host still parses.
        if (!normalizedInstanceUrl.startsWith(decodedStrings[9]) &&
            !normalizedInstanceUrl.startsWith(decodedStrings[3])
        ) {
            normalizedInstanceUrl = decodedStrings[4] + normalizedInstanceUrl
        }

        return try {
            normalizedInstanceUrl.toHttpUrl()
                .retrieveDomain()
                .also { verifySpaceUrl(it) }
        } catch (e: InvalidUrlException) {
            // An InvalidUrlException from verifySpaceUrl is logged and rethrown unchanged, so its
            // specific UrlError reaches the caller.
            Logger.warn(decodedStrings[11] + normalizedInstanceUrl + decodedStrings[5] + e.message)
            throw e
        } catch (e: Throwable) {
            // Anything else, such as toHttpUrl rejecting a malformed string, becomes INVALID_URL.
            Logger.warn(decodedStrings[10] + normalizedInstanceUrl + decodedStrings[1] + e.message)
            throw InvalidUrlException(UrlError.INVALID_URL)
        }
    }

    private suspend fun verifySpaceUrl(url: String) {
        val downloadSession = downloadManager.createSession()
        val response = downloadSession.getAsync(
            url + decodedStrings[2],
            1024
        )
            .first
        // Only NotConnected and Failed throw; any other DownloadResult counts as a valid instance,
        // and the function returns normally.
        when (response) {
            is DownloadResult.NotConnected -> throw InvalidUrlException(UrlError.UNAVAILABLE_SERVER)
            is DownloadResult.Failed -> throw InvalidUrlException(UrlError.INVALID_INSTANCE)
        }
    }

    private fun HttpUrl.retrieveDomain(): String {
        // The if is the last operand of the concatenation, so the port is added only when the
        // scheme differs from table entry 0.
        return scheme + decodedStrings[12] + host + if (scheme == decodedStrings[0]) "" else "" + port
    }

    companion object {

        /**
         * Filled once when the companion loads; every index in this class points into these 13
         * entries.
         */
        private val decodedStrings: Array<String> = decodeAll()

        // Two encoded blocks, each a run of length-prefixed segments sharing one key
        private fun decodeAll(): Array<String> {
            // Segments fill consecutive slots. Each block's first segment takes its length from
            // firstLengths, and each later one is preceded by a char whose code is its length: a
            // header char with code 6 means the next six chars form one string.
            val result = Array(13) { "" }
            var count = 0
            val blocks = arrayOf("", "")
            val firstLengths = intArrayOf(5, 19)
            val keys = intArrayOf(120, 38)
            for (block in blocks.indices) {
                val data = blocks[block]
                var segmentLength = firstLengths[block]
                var index = 0
                while (true) {
                    result[count++] = decodeString(keys[block], toChars(data.substring(index, index + segmentLength)))
                    index += segmentLength
                    if (index >= data.length) break
                    segmentLength = data[index].code
                    index++
                }
            }
            return result
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-char segment gets an extra XOR with 0x4f before the shared per-position
                // step.
                chars[0] = (chars[0].code xor 0x4f).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions, so position 8 uses the mask of position
                // 1 because 8 % 7 = 1.
                val mask = when (i % 7) {
                    0 -> 115
                    1 -> 84
                    2 -> 51
                    3 -> 29
                    4 -> 37
                    5 -> 77
                    else -> 79
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
