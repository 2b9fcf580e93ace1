/*
 * Removes each installed build whose install directory is not in latestDirs, handing it to
 * ApplicationRemoveBuildAction together with the shared progress and a callback bound to that
 * item. A failed removal is logged and collected rather than stopping the loop, so every remaining
 * item is still attempted, and errorResult runs once at the end if anything failed. Log texts come
 * from a message table built once in the companion initializer.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class ApplicationCleanUpAction(
    private val items: List<LocalFeedItem>,
    private val latestDirs: List<File>,
    private val onRemoveCallback: suspend (item: LocalFeedItem) -> Unit,
    private val progress: ActionProgress,
) {
    suspend fun start() {
        val removeError = mutableListOf<Throwable>()
        for (item in items) {
            // File equality compares the path as given, not a resolved path, so an item is kept
            // only when its installDir is written the same way as an entry of latestDirs.
            if (!latestDirs.contains(File(item.installDir))) {
                Logger.info(cleanUpMessages[8] + item)
                try {
                    // The wrapper lambda captures the current item, so the callback is told which
                    // build was removed.
                    ApplicationRemoveBuildAction(item, suspend { onRemoveCallback(item) }, progress).start()
                } catch (t: Throwable) {
                    Logger.warn(cleanUpMessages[6] + item.installDir + t.message)
                    removeError += t
                }
            } else {
                Logger.info(cleanUpMessages[0] + item.feedItem.presentableFullNameAndVersion + cleanUpMessages[3])
            }
        }
        // Returns normally only when every removal succeeded; errorResult is reached with at least
        // one collected failure.
        if (removeError.isEmpty()) return
        removeError.errorResult()
    }

    companion object {
        private val cleanUpMessages: kotlin.Array<kotlin.String>
        init {
            // Messages are kept masked in two packed strings; every entry after the first is prefixed by its length
            val unobfs = kotlin.Array(9) {""}
            var pos = 0
            var encoded = ""
            var offset = 16
            var cur = -1
            var key = 34
            var lastPart = false
            // Each pass decodes `offset` chars just after cur, then reads the char after that
            // segment as the next segment's length; once a string is used up, the loop switches
            // once to the second string and key 102, then stops.
            while (true) {
                cur++
                unobfs[pos++] = decodeChars(key, prepareChars(encoded.substring(cur, cur + offset)))
                cur += offset
                if (cur < encoded.length) {
                    offset = encoded[cur].code
                    continue
                }
                if (lastPart) break
                encoded = ""
                offset = 16
                cur = -1
                key = 102
                lastPart = true
            }
            cleanUpMessages = unobfs
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-char entry gets an extra xor with 0x3f before the shared per-position
                // decoding.
                chars[0] = (chars[0].code xor 0x3f).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 positions and each char is xored with key xor mask; for
                // key 34 at position 0 that is 34 xor 75 = 105.
                val mask = when (i % 7) {
                    0 -> 75
                    1 -> 54
                    2 -> 21
                    3 -> 45
                    4 -> 81
                    5 -> 73
                    else -> 63
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
