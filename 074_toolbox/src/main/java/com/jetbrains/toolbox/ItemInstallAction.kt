/*
 * Runs a supplied action for a finished item whose feed entry carries confirm-dialog settings.
 * onItemFinished is the ApplicationScope hook. It reads the settings and checks the owner's active
 * items, holding back while another version of the same id is still unfinished. Otherwise it logs
 * and calls the suspending action with the feed item and settings. The companion string table
 * supplies the log texts and the name.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ConfirmDialogConfig
import com.jetbrains.toolbox.model.FeedItem
import org.tinylog.kotlin.Logger

/**
 * action is a suspend lambda called directly, so onItemFinished does not return until the action
 * completes.
 */
class ItemInstallAction(private val owner: ToolboxItemManager,
                                         private val action: suspend (FeedItem, ConfirmDialogConfig?) -> Unit) : ApplicationScope() {
    override val name
        get() = messages[1]

    override suspend fun onItemFinished(item: ToolboxItem) {
        // A missing confirmDialog or missing settings ends the call with no log line and no
        // action.
        val feed = item.feedItem.confirmDialog?.settings ?: return

        // Skip when another unfinished active item has the same id but a different version.
        owner.getActiveItems().forEach {
            if (it.id == item.id && it.version != item.version && !it.finished) {
                Logger.info(messages[0] + item.id)
                return
            }
        }

        Logger.info(messages[3] + item.id + messages[2])
        // feed is non-null here, since the elvis above returned on null.
        action(item.feedItem, feed)
    }
    private companion object {
        val messages: Array<String> = decodeMessages()

        // Rebuilds the string table from two blocks of length-prefixed, XOR-encoded chunks.
        @Suppress("UNCHECKED_CAST")
        private fun decodeMessages(): Array<String> {
            val table = arrayOfNulls<String>(6)
            var count = 0
            for ((block, firstLength, key) in listOf(Triple("", 45, 51), Triple("", 6, 100))) {
                var chunkLength = firstLength
                var start = 0
                while (true) {
                    table[count++] = decodeChunk(key, block.substring(start, start + chunkLength).toCharArray())
                    val next = start + chunkLength
                    if (next >= block.length) break
                    chunkLength = block[next].code
                    start = next + 1
                }
            }
            return table as Array<String>
        }

        private fun decodeChunk(key: Int, chars: CharArray): String {
            // A one-character chunk is first XORed with 0x79. Each character is then XORed with
            // key xor an index-mod-7 mask, e.g. key 51 at index 0 uses 51 xor 5 = 54.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x79).toChar()
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 5
                    1 -> 99
                    2 -> 96
                    3 -> 10
                    4 -> 32
                    5 -> 75
                    else -> 121
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
