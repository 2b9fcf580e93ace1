/*
 * Forwards the text of each Notifier message and alert to the logger of the given Installer2, and
 * drops numeric values and log records. The companion builds a table of four strings once, when
 * the class is initialised. It reads length-prefixed chunks from two blocks and XOR-decodes each
 * chunk with a block seed and a value chosen by the character's position.
 */
package com.jetbrains.toolbox

class LoggerAdapter(private val context: Installer2) : Notifier {
    override fun showMessage(s: String) {
        context.logger().log(s)
    }

    /**
     * Alerts are not told apart from plain messages: both end in the same log call.
     */
    override fun showAlert(s: String) {
        context.logger().log(s)
    }

    /**
     * Numeric updates and log records are dropped, so this adapter passes on only text.
     */
    override fun onValue(l: Long) {}

    override fun onRecord(t: LogRecord) {}

    @Suppress("UNCHECKED_CAST")
    companion object {
        private lateinit var strings: Array<String>
        /**
         * Only a one-character key gets an extra XOR here. Longer keys come back unchanged as a
         * char array, which decrypt then overwrites in place.
         */
        private fun prepareKey(s: String): CharArray {
            val key = s.toCharArray()
            if (key.size < 2) {
                key[0] = key[0].code.xor(118).toChar()
            }
            return key
        }

        /**
         * Each char is XORed with the seed XORed by a value picked by its index modulo 7, so the
         * pattern repeats every seven chars; index 8, for example, uses the value for remainder 1.
         * The result is interned, so equal strings share one instance.
         */
        private fun decrypt(i: Int, key: CharArray): String {
            for (j in key.indices) {
                key[j] = key[j].code.xor(i.xor(
                    when (j % 7) {
                        0 -> 110
                        1 -> 31
                        2 -> 67
                        3 -> 31
                        4 -> 96
                        5 -> 81
                        else -> 118
                    }
                )).toChar()
            }
            return String(key).intern()
        }

        init {
            // Decodes the string table from two blocks of length-prefixed chunks
            val decoded = arrayOfNulls<String>(4)
            var count = 0
            var data = ""
            var chunkLength = 5
            var index = -1
            var seed = 87
            var lastBlock = false
            // After each chunk, the char that follows gives the next chunk's length. When the
            // first block ends, the loop switches once to the second block with its own start
            // length and seed, and it stops when that block ends.
            while (true) {
                index++
                decoded[count++] = decrypt(seed, prepareKey(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < data.length) {
                    chunkLength = data[index].code
                    continue
                }
                if (lastBlock) break
                data = ""
                chunkLength = 8
                index = -1
                seed = 63
                lastBlock = true
            }
            strings = decoded as Array<String>
        }
    }
}
