/*
 * Keeps a progress controller and, in a suspend extension on Unit, switches it to indeterminate
 * mode. When the class loads, the companion fills a two-slot string table by walking an encoded
 * string in chunks that each start with a length char.
 */
package com.jetbrains.toolbox

class ApplicationProgressTask(private val progress: ProgressController) {
    /**
     * Only calls startIndeterminate on the constructor's controller; the Unit receiver carries no
     * data.
     */
    private suspend fun Unit.invokeSuspend() {
        progress.startIndeterminate()
    }

    companion object {
        /**
         * The init loop fills the slots in order, so the slot count must match the number of
         * chunks.
         */
        private val strings: Array<String> = Array(2) { "" }

        init {
            var index = 0
            var encoded = ""
            val length = encoded.length
            // Sets the first chunk's length; each later length is the char just before that chunk.
            var chunkLength: Char = '\n'
            var position = -1
            while (true) {
                val decoded = encoded.substring(++position, position + chunkLength.code).toCharArray().let { cs ->
                    if (cs.size < 2) cs[0] = (cs[0].code xor 95).toChar()
                    cs
                }.let { cs ->
                    for (charIndex in cs.indices) {
                        val ch = cs[charIndex]
                        // The mask repeats every seven positions, so position 8 uses the same
                        // value as position 1.
                        val mask = when (charIndex % 7) {
                            0 -> 2
                            1 -> 71
                            2 -> 6
                            3 -> 124
                            4 -> 56
                            5 -> 33
                            else -> 95
                        }
                        cs[charIndex] = (ch.code xor (77 xor mask)).toChar()
                    }
                    java.lang.String(cs)
                }.intern()
                strings[index++] = decoded
                position += chunkLength.code
                // The loop stops once the cursor passes the end.
                if (position >= length) break
                chunkLength = encoded[position]
            }
        }
    }
}
