/*
 * Reacts to the deletion of a toolbox item by running a caller-supplied suspend action on the
 * item's base data and payload. On each deletion it first checks the ItemManager's secondary
 * items. A match with the same name, another channel and isDetected false makes it log and skip
 * the action. Its name and log texts come from a string table the companion decodes once, using
 * the same length-prefixed XOR scheme as the other helpers.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.BaseItem
import com.jetbrains.toolbox.model.HandlerContext
import org.tinylog.kotlin.Logger

class PayloadItemHandler(
    private val source: ItemManager,
    private val action: suspend (BaseItem, HandlerContext) -> Unit
) : ItemHandler() {
    private companion object {
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(6)
            var index = 0
            index = decodePart(result, index, "", 45, 11)
            decodePart(result, index, "", 51, 109)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // Every entry after the first one is preceded by a char holding its length.
        private fun decodePart(target: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
            var index = start
            var offset = 0
            var length = firstLength
            while (true) {
                target[index++] = unscramble(key, prepare(data.substring(offset, offset + length)))
                offset += length
                if (offset >= data.length) {
                    return index
                }
                length = data[offset].code
                offset++
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 9).toChar()
            }
            return chars
        }

        private fun unscramble(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 73
                    1 -> 3
                    2 -> 72
                    3 -> 35
                    4 -> 34
                    5 -> 111
                    else -> 9
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override val name: String
        get() = strings[2]

    override suspend fun onItemDeleted(item: ToolboxItem) {
        val baseItem = item.baseItem
        // Items without a payload wrapper or payload return here, before any lookup or logging.
        val payload = baseItem.payloadWrapper?.payload ?: return

        if (hasOtherDetectedInstance(item)) {
            Logger.info("${strings[0]}${item.name}")
            return
        }

        Logger.info("${strings[4]}${item.name}${strings[1]}")
        // The payload is handed over as the HandlerContext argument, and the action runs in this
        // coroutine, so deletion handling waits for it to finish.
        action(baseItem, payload)
    }

    private fun hasOtherDetectedInstance(item: ToolboxItem): Boolean =
        source.getSecondaryItems().any {
            it.name == item.name && it.channelId != item.channelId && !it.isDetected
        }
}
