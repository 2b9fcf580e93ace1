/*
 * Routes change events from three sources back to this instance, and writes a project entry's
 * current descriptor to the file store. The constructor attaches one listener each to the product
 * repository entries, the update context state flow and the update checker reasons, and every
 * listener wraps this instance. handleItem writes through fileStore only for entries that are
 * neither external nor failed. A string table is built once when the class loads, by decoding two
 * lists of length-prefixed segments with two different keys.
 */
package com.jetbrains.toolbox

class CacheSynchronizer(
    private val project: AppContext,
    private val fileStore: SynchronizedFileStore,
    productRepository: ProductRepository,
    updateContext: UpdateContext,
    updateChecker: UpdateChecker

) {

    /**
     * Only project and fileStore are kept as fields, so the other three constructor arguments are
     * reachable only through the listeners attached here.
     */
    init {
        productRepository.entries.addListener(ReloadHandler(this))
        updateContext.stateFlow.addListener(PairChangeHandler(this))
        updateChecker.reasons.addListener(ItemChangeHandler(this))
    }

    private fun registerHandlers() {
        // Starts an ItemsRefresher that holds this instance, through CoroutineLauncher.
        CoroutineLauncher.launch(ItemsRefresher(this))
    }

    private fun handleItem(entry: ProjectEntry) {
        // External entries and failed entries end the method early; only entries that pass both
        // checks reach writeConfig.
        if (entry.isExternal) {
            return
        }
        if (entry.isFailed) {
            return
        }
        fileStore.writeConfig(entry.current)
    }

    companion object {
        /**
         * Replaced once by the init block below and read by index after that.
         */
        private var stringTable: Array<String> = arrayOf()

        // Decodes the string table from two encoded segment lists.
        init {
            // Holds five slots. The first list is read with key 15 and a starting segment length
            // of 5, then the second with key 111 and a starting length of 12. For example, pos
            // moves from -1 to 0, chars 0 to 4 are decoded, and pos becomes 5, where the char code
            // gives the next segment's length.
            val table = Array(5) { "" }
            var count = 0
            var encoded = ""
            var encodedLength = "".length
            var segmentLength = 5
            var pos = -1
            outer@ while (true) {
                var key = 15
                pos++
                var segment = encoded.substring(pos, pos + segmentLength)
                var phase = -1
                while (true) {
                    val decoded = decodeString(key, decodeChars(segment))
                    // Phase 0 means the second list is being read, and reaching its end finishes
                    // the whole table.
                    if (phase == 0) {
                        table[count++] = decoded
                        pos += segmentLength
                        if (pos < encodedLength) {
                            segmentLength = encoded[pos].code
                        } else {
                            break@outer
                        }
                    } else {
                        table[count++] = decoded
                        pos += segmentLength
                        if (pos < encodedLength) {
                            segmentLength = encoded[pos].code
                            continue@outer
                        }
                        // The first list has run out, so the state switches to the second list and
                        // its own starting length.
                        encoded = ""
                        encodedLength = "".length
                        segmentLength = 12
                        pos = -1
                    }
                    key = 111
                    pos++
                    segment = encoded.substring(pos, pos + segmentLength)
                    phase = 0
                }
            }
            stringTable = table
        }

        /**
         * Only a one-char input is changed: its single char is XORed with 0x21. Longer inputs come
         * back as they are.
         */
        private fun decodeChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x21).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a mask picked by index mod 7. For example, with key 15
         * at index 8, 8 mod 7 is 1, the mask is 123, and the char is XORed with 116. The result is
         * interned.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 51
                    1 -> 123
                    2 -> 50
                    3 -> 23
                    4 -> 51
                    5 -> 23
                    else -> 33
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
