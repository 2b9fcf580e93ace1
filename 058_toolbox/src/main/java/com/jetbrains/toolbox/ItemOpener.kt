/*
 * Routes item actions to the store provider by turning each Guard into its channel location. Open,
 * reveal and show pass that location to locator.open and call handle with the Guard and one entry
 * of a string table, while delete passes it to locator.close. The table is filled once, when the
 * companion object is first used, by decoding two pools into one array; the second pool starts
 * where the first ends.
 */
package com.jetbrains.toolbox

class ItemOpener(private val repository: ArtifactStore, private val locator: StoreProvider) {

    fun open(guard: Guard) {
        locator.open(guard.toChannelLocation()).handle(guard, strings[6])
    }

    fun delete(guard: Guard) {
        locator.close(guard.toChannelLocation())
    }

    fun reveal(guard: Guard) {
        locator.open(guard.toChannelLocation()).handle(guard, strings[4])
    }

    fun show(guard: Guard, entity: Guard, aFlag: Boolean = true) {
        // The flag picks entry 9 when true, its default, and entry 7 otherwise; only entity is
        // used here.
        locator.open(entity.toChannelLocation()).handle(entity, if (aFlag) strings[9] else strings[7])
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Strings are kept XOR-encrypted as length-prefixed chunks in two pools
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Eleven slots hold both pools, and the unchecked cast relies on every slot being
            // filled.
            val result = arrayOfNulls<String>(11)
            // decodePool returns the next free index, so the second pool writes after the first.
            val next = decodePool("", 4, 50, result, 0)
            decodePool("", 8, 70, result, next)
            return result as Array<String>
        }

        /**
         * Each chunk after the first is preceded by one char whose code is its length. For
         * firstLength 4, the chunk is chars 0 to 3, position moves to 4, the char there gives the
         * next length, and the next pass starts at 5.
         */
        private fun decodePool(pool: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                target[index++] = decode(key, prepare(pool.substring(position, position + length)))
                position += length
                if (position >= pool.length) {
                    return index
                }
                length = pool[position].code
            }
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Single-char chunks get this extra XOR before the shared decode step.
                chars[0] = (chars[0].code xor 0x1a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 55
                    1 -> 103
                    2 -> 112
                    3 -> 96
                    4 -> 107
                    5 -> 107
                    else -> 26
                }
                // Each char is XORed with the key combined with a mask that repeats every seven
                // positions.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
