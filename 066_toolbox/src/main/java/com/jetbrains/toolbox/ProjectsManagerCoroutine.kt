/*
 * Passes an event straight to the event bus from a suspending call, while the companion builds a
 * small string table once, at class initialization, by cutting a packed string into
 * length-prefixed chunks and XOR-unscrambling each.
 */
package com.jetbrains.toolbox

internal class ProjectsManagerCoroutine(
    private val eventBus: EventBus2
) {
    private companion object {
        val strings: Array<String> = decodeStrings()

        // Splits the packed table into length-prefixed chunks and unscrambles each one
        private fun decodeStrings(): Array<String> {
            val packed = ""
            val result = Array(2) { "" }
            var count = 0
            var chunkLength = 10
            // Begins at -1 so the increment at the top of each pass yields 0 for the first chunk
            // and, on later passes, steps past the one-character length prefix.
            var index = -1
            while (true) {
                index++
                result[count++] = unscramble(79, prepare(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= packed.length) {
                    break
                }
                chunkLength = packed[index].code
            }
            return result
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3e).toChar()
            }
            return chars
        }

        private fun unscramble(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 78
                    1 -> 82
                    2 -> 58
                    3 -> 21
                    4 -> 103
                    5 -> 123
                    else -> 62
                }
                // Each character is XORed with the key combined with a mask picked by position
                // modulo 7; with key 79 and mask 78, index 0 flips only the lowest bit.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    public suspend fun run(error: Event) {
        eventBus.dispatch(
            error
        )
    }
}
