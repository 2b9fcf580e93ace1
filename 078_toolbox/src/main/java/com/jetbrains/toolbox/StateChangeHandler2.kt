/*
 * Records a progress state by forwarding a snapshot of it under a decoded key, then sets the
 * session controller's options to true. The command handler builds the snapshot from the state
 * passed in. The two keys are decoded once, when the companion is initialized.
 */
package com.jetbrains.toolbox

internal class StateChangeHandler2(
    private val commandHandler: CommandHandler,
) : Function1<ProgressState, Unit> {
    override fun invoke(progressState: ProgressState) {
        this.handle(progressState)
    }

    fun handle(progressState: ProgressState) {
        // The snapshot entry is put before options are enabled, so it is already forwarded when
        // setOptions(true) runs.
        this.commandHandler.forwardPutEntry(strings[0],
            this.commandHandler.forwardSnapshot(progressState))
        this.commandHandler.getSessionController().setOptions(true)
    }

    companion object {
        // Keys are kept encoded and decoded once when the class is initialized.
        private val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(2)
            // '\r' has code 13, so the first chunk is 13 chars long.
            decodeBlock("", '\r', 92, decoded, 0)
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        // A block holds chunks, each one after the first preceded by a char giving its length.
        private fun decodeBlock(block: String, firstLength: Char, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength.code
            var position = -1
            while (true) {
                position++
                target[index++] = decode(key, unmask(block.substring(position, position + length)))
                position += length
                if (position >= block.length) {
                    return index
                }
                length = block[position].code
            }
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // This extra XOR with 0x2a applies only to one-char chunks.
                chars[0] = (chars[0].code xor 0x2a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 89
                    1 -> 47
                    2 -> 61
                    3 -> 36
                    4 -> 94
                    5 -> 27
                    else -> 42
                }
                // XOR is its own inverse, so applying the same key and masks a second time gives
                // back the encoded chars.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
