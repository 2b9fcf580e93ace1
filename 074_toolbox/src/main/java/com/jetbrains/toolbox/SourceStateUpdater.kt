/*
 * Passes a ProjectSourceSync's change reason to the dispatcher obtained from its index.
 * ProjectSourceSync runs this inside runBlocking while holding the per-index lock, so the dispatch
 * happens after the new items are stored.
 */
package com.jetbrains.toolbox

class SourceStateUpdater(private val sync: ProjectSourceSync) {

    suspend operator fun invoke() {
        // A dispatcher is requested from the index on every call rather than kept in a field.
        val jobs = sync.index.dispatcher()
        val reason = sync.reason
        jobs.dispatch(reason)
    }

    private companion object {
        // XOR-obfuscated string table
        @JvmStatic
        private val strings = run {
            val decryptedStrings = Array(2) { "" }
            var count = 0
            val s = ""
            val s2 = "".length
            var index = -1
            var sep = '/'
            val i = 64
            while (true) {
                index += 1
                val same = s.substring(index, index + sep.code).toCharArray()
                if (same.size < 2) {
                    same[0] = (same[0].code xor 0x67).toChar()
                }
                for (charPos in same.indices) {
                    val c = same[charPos]
                    val step = when (charPos % 7) {
                        0 -> 108
                        1 -> 66
                        2 -> 36
                        3 -> 30
                        4 -> 118
                        5 -> 12
                        else -> 103
                    }
                    same[charPos] = (c.code xor (i xor step)).toChar()
                }
                val decrypted = String(same).intern()
                // Records go into the array in segment order, so the array size of two caps how
                // many records the segment may hold.
                decryptedStrings[count++] = decrypted
                index += sep.code
                if (index >= s2) break
                sep = s[index]
            }
            decryptedStrings
        }
    }
}
