/*
 * Forwards a CertificateInfo as a put entry on the command handler, under a decoded key, with the
 * certificate's JSON form as the value. The companion decodes two keys once, at class
 * initialization, and handle reads only the second.
 */
package com.jetbrains.toolbox

internal class ItemValueHandler(
    private val commandHandler: CommandHandler,
) : Function1<CertificateInfo, Unit> {
    override fun invoke(certificateInfo: CertificateInfo) {
        this.handle(certificateInfo)
    }

    fun handle(certificateInfo: CertificateInfo) {
        // toJson() runs on each call, so the entry is built from the certificate as it is passed
        // in.
        this.commandHandler.forwardPutEntry(strings[1],
            certificateInfo.toJson())
    }

    companion object {
        // Keys are kept encoded and decoded once when the class is initialized.
        private val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(2)
            decodeBlock("", '\u0002', 110, decoded, 0)
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        // A block holds chunks, each one after the first preceded by a char giving its length.
        private fun decodeBlock(block: String, firstLength: Char, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength.code
            var position = -1
            while (true) {
                // Starting position at -1 and incrementing first makes the first chunk start at 0;
                // on later passes the increment steps past the length char just read.
                position++
                target[index++] = decode(key, unmask(block.substring(position, position + length)))
                position += length
                if (position >= block.length) {
                    return index
                }
                // The chunk length is the char's code, so a char with code 12 means the next chunk
                // is 12 chars long.
                length = block[position].code
            }
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xb).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 118
                    1 -> 38
                    2 -> 18
                    3 -> 44
                    4 -> 127
                    5 -> 30
                    else -> 11
                }
                // With key 110 at index 0, the char is XOR-ed with 110 xor 118 = 24.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
