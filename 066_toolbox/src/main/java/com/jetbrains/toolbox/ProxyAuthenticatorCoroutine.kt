/*
 * Emits a proxy address as host:port text into the authenticator's settings state flow, taking
 * host and port from shared reference cells; the companion builds its string table once at class
 * initialization by splitting a packed string into length-prefixed chunks and XOR-unscrambling
 * each with key 26.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref

internal class ProxyAuthenticatorCoroutine(
    private val authenticator: ProxyAuthenticator,
    private val host: Ref.ObjectRef<String>,
    private val port: Ref.ObjectRef<Int>
) {
    private companion object {
        val strings: Array<String> = decodeStrings()

        // Splits the packed table into length-prefixed chunks and unscrambles each one
        private fun decodeStrings(): Array<String> {
            val packed = ""
            val result = Array(2) { "" }
            var count = 0
            var chunkLength = 47
            var index = -1
            while (true) {
                index++
                result[count++] = unscramble(26, prepare(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= packed.length) {
                    break
                }
                // The next chunk's length is the code of the character right after the current
                // chunk, and the next loop pass then skips that character.
                chunkLength = packed[index].code
            }
            return result
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-character chunk gets this extra XOR with 0x1d; longer chunks go to
            // unscramble as they are.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1d).toChar()
            }
            return chars
        }

        private fun unscramble(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 6
                    1 -> 76
                    2 -> 14
                    3 -> 12
                    4 -> 126
                    5 -> 8
                    else -> 29
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    public suspend fun run() {
        // The cells are read when run executes, not at construction, so host h with port 8080
        // yields h:8080.
        authenticator.settings.get_stateFlow().emit(
            StringBuilder().append(this.host.element).append(':').append(this.port.element).toString()
        )
    }
}
