/*
 * For each Item it receives, puts the object built by objectOf() under a decoded key through the
 * command handler and then refreshes the toolbox state. The item itself is not read. Keys come
 * from a three-entry table the companion builds once at class load.
 */
package com.jetbrains.toolbox

internal class ResetHandler(private val commandHandler: CommandHandler) : (Item) -> Unit {
    override fun invoke(item: Item) {
        // The put comes first, so the refresh runs after the new entry has been handed to the
        // command handler.
        commandHandler.forwardPutEntry(strings[2], objectOf())
        commandHandler.toolboxState.refresh()
    }

    companion object {
        private val strings: Array<String>

        // Splits the packed data into length-prefixed chunks and decodes each one
        init {
            val decoded = Array(3) { "" }
            var count = 0
            val packed = ""
            val packedLength = packed.length
            // The first chunk is nine chars long; later lengths are read from the char right after
            // each chunk.
            var chunkLength = 9
            var offset = -1
            while (true) {
                offset += 1
                val value = decodeString(64, toXorChars(packed.substring(offset, offset + chunkLength)))
                decoded[count++] = value
                offset += chunkLength
                if (offset >= packedLength) break
                chunkLength = packed[offset].toInt()
            }
            strings = decoded
        }

        // XORs each char with the key and a seven-entry repeating mask
        private fun decodeString(key: Int, chars: CharArray): String {
            val size = chars.size
            var index = 0
            while (index < size) {
                val mask = (when (index % 7) {
                    0 -> 54
                    1 -> 67
                    2 -> 93
                    3 -> 70
                    4 -> 38
                    5 -> 68
                    else -> 71
                })
                // Entry 0 gives 64 xor 54 = 118 as the effective XOR for the first char.
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
                index += 1
            }
            return String(chars).intern()
        }

        // Single-character strings get an extra XOR on their only char
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x47).toChar()
            }
            return chars
        }
    }
}
