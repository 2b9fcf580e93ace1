/*
 * Handles a settings change passed as a (previous, current) pair. It always forwards the action
 * bus's product name under a decoded key. It then notifies about the path when the locale changed,
 * and forwards a notify when recording was toggled, passing the current settings to both. The two
 * keys are decoded once, when the companion is initialized.
 */
package com.jetbrains.toolbox

internal class SelectionChangeHandler(
    private val commandHandler: CommandHandler,
) : Function1<Pair<Settings, Settings>, Unit> {
    override fun invoke(pairWith: Pair<Settings, Settings>) {
        this.handle(pairWith)
    }

    fun handle(pairWith: Pair<Settings, Settings>) {
        val (previous, current) = pairWith
        // The product name is forwarded on every event, even when neither checked setting differs.
        this.commandHandler.forwardPutEntry(strings[1],
            this.commandHandler.getActionBus().getProductName())
        // The two checks are independent, so when locale and recording both change, both calls
        // run, with the path notification first.
        if (previous.getLocale() != current.getLocale()) {
            this.commandHandler.notifyPath(current)
        }
        if (previous.isRecording() != current.isRecording()) {
            this.commandHandler.forwardNotify(current)
        }
    }

    companion object {
        // Keys are kept encoded and decoded once when the class is initialized.
        private val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(2)
            // Here the first chunk length is the code of '$', which is 36.
            decodeBlock("", '$', 57, decoded, 0)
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
                chars[0] = (chars[0].code xor 0x15).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 116
                    1 -> 82
                    2 -> 97
                    3 -> 32
                    4 -> 103
                    5 -> 127
                    else -> 21
                }
                // With key 57 and the index-0 mask 116, the char is XOR-ed with 57 xor 116 = 77.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
