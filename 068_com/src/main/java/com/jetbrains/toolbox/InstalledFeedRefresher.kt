/*
 * Refreshes locally installed applications after login. It first schedules an application-list
 * refresh with the LOGGED_IN reason, then walks the local installed feed one item at a time. For
 * each item it opens a cancellable, indeterminate progress and subscribes that progress to the
 * pending tracker. It then notifies application handlers to refresh the item with that progress.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class InstalledFeedRefresher(private val impl: ApplicationManagerImpl) {
    suspend fun run() {
        Logger.debug(strings[0])
        try {
            impl.scheduleApplicationsListRefresh(ModelUpdateReason.LOGGED_IN)
        } catch (e: ResultException) {
            Logger.error(e)
        }

        val installed = impl.locals.localInstalledFeed
        val iterator = installed.iterator()
        while (iterator.hasNext()) {
            val nextAction = iterator.next()
            Logger.debug(strings[1] + nextAction.feedItem.name + strings[4])
            // The try is per item, so one failing item is logged and the loop moves on to the
            // next.
            try {
                val createProgress = impl.progressManager.createProgress(
                    strings[2],
                    ActionProgress.ProgressType.INDETERMINATE,
                    true
                )
                // use closes the progress once subscription and notification return, even if
                // either throws.
                createProgress.use {
                    impl.pending.subscribe(nextAction, createProgress)
                    impl.notifyApplication { onApplicationRefresh(nextAction, createProgress) }
                }
            } catch (e: Throwable) {
                Logger.error(e)
            }
        }
    }

    companion object {
        // Unpacked from two blobs of length-prefixed chunks; each chunk is XOR-encoded with its blob's key.
        private val strings: Array<String> = run {
            val result = Array(5) { "" }
            var count = 0
            var packed = ""
            var length = packed.length
            var chunkLength = '+'.code
            var index = -1
            var key = 114
            var secondBlob = false
            while (true) {
                index++
                val chunk = packed.substring(index, index + chunkLength)
                result[count++] = decode(key, mask(chunk))
                index += chunkLength
                if (index < length) {
                    chunkLength = packed[index].code
                    continue
                }
                if (secondBlob) {
                    break
                }
                secondBlob = true
                packed = ""
                length = packed.length
                chunkLength = '/'.code
                index = -1
                key = 87
            }
            result
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-character text is altered, XORing its one char with 0x75; longer text
            // passes through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x75).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each char is XORed with key xor a salt picked by position modulo 7, so positions
                // 0 and 7 share salt 13.
                val salt = when (i % 7) {
                    0 -> 13
                    1 -> 53
                    2 -> 76
                    3 -> 22
                    4 -> 63
                    5 -> 96
                    else -> 117
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
