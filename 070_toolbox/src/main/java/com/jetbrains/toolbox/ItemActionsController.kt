/*
 * Turns install, update and rollback requests into actions on the per-channel history fetched from
 * the HistoryProvider. Uninstall instead removes the channel from the provider. Each of the other
 * methods looks up the history by the given item's channel and then calls applyAction with that
 * item and an ActionType. At class initialisation, the companion decodes a seven-slot string table
 * using a per-position XOR scheme.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ActionType

class ItemActionsController(private val manager: SettingsRepository, private val store: HistoryProvider) {

    fun install(item: InstalledItem) {
        val history = store.findByChannel(item.channel)
        history.applyAction(item, ActionType.Install)
    }

    /**
     * Uninstall does not go through applyAction; it drops the whole channel entry from the store.
     */
    fun uninstall(item: InstalledItem) {
        store.removeChannel(item.channel)
    }

    fun update(newActiveItem: InstalledItem) {
        val history = store.findByChannel(newActiveItem.channel)
        history.applyAction(newActiveItem, ActionType.Update)
    }

    /**
     * The history and the action target both come from rollbackTo. When instant is true the action
     * is Rollback; when it is false the action is Downgrade.
     */
    fun rollback(rollbackFrom: InstalledItem, rollbackTo: InstalledItem, instant: Boolean = true) {
        val history = store.findByChannel(rollbackTo.channel)
        history.applyAction(rollbackTo, if (instant) ActionType.Rollback else ActionType.Downgrade)
    }

    companion object {
        private val strings: Array<String?>

        /**
         * Only a single-character input has its character XORed with 100 here. The array is then
         * passed to decryptString, which changes it in place.
         */
        private fun xorChars(str: String): CharArray = str.toCharArray().apply {
            if (size < 2) {
                this[0] = (this[0].code xor 100).toChar()
            }
        }

        private fun decryptString(start: Int, ch: CharArray): String {
            var idx = 0
            while (idx < ch.size) {
                // The key is start XOR a constant picked by idx % 7; for example, with start 107,
                // position 0 uses 107 xor 30 = 117.
                val key = start xor when (idx % 7) {
                    0 -> 30
                    1 -> 109
                    2 -> 113
                    3 -> 51
                    4 -> 40
                    5 -> 8
                    else -> 100
                }
                ch[idx] = (ch[idx].code xor key).toChar()
                idx++
            }
            return String(ch).intern()
        }

        init {
            // Unpacks the length-prefixed string table, first block with key 107, second with key 54.
            val decoded = arrayOfNulls<String>(7)
            var count = 0
            var data = ""
            var length = data.length
            // The first chunk length is fixed at 13. After that, the character code just before
            // each chunk gives that chunk's length.
            var chunkLen = 13
            var pos = -1
            outer@ while (true) {
                var key = 107
                pos++
                var chunk = data.substring(pos, pos + chunkLen)
                var stage = -1
                while (true) {
                    val value = decryptString(key, xorChars(chunk))
                    // stage is -1 while the first block is being read and 0 during the second
                    // block. Reaching the end of the first block switches to the second data
                    // string, with key 54 and a first chunk length of 8. Reaching the end of the
                    // second block ends the outer loop.
                    if (stage == 0) {
                        decoded[count++] = value
                        pos += chunkLen
                        if (pos >= length) {
                            break@outer
                        }
                        chunkLen = data[pos].code
                    } else {
                        decoded[count++] = value
                        pos += chunkLen
                        if (pos < length) {
                            chunkLen = data[pos].code
                            continue@outer
                        }
                        data = ""
                        length = data.length
                        chunkLen = 8
                        pos = -1
                    }
                    key = 54
                    pos++
                    chunk = data.substring(pos, pos + chunkLen)
                    stage = 0
                }
            }
            strings = decoded
        }
    }
}
