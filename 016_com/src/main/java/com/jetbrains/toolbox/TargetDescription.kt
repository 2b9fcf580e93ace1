/*
 * Pairs a target string with a description and gives the pair value semantics. Two instances are
 * equal exactly when both strings match, and hashCode combines the same two fields, so equal
 * objects hash alike and work as map keys. toString joins fixed labels around the two fields. The
 * labels come from a companion table of four interned strings, built when the class loads from two
 * packed sources, each decoded with its own codeBase.
 */
package com.jetbrains.toolbox

class TargetDescription(val target: String, val description: String) {

    override fun toString(): String {
        // Reads only slots 3 and 2 of labels.
        return labels[3] + target + labels[2] + description + ""
    }

    override fun hashCode(): Int {
        // For target "a" (hash 97) and description "b" (hash 98) this gives 97*31+98 = 3105; Int
        // overflow wraps but stays consistent with equals.
        return target.hashCode() * 31 + description.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        // The identity check returns true before any field comparison.
        if (this !== other) {
            if (other !is TargetDescription) {
                return false
            } else {
                val that = other
                return if (target == that.target && description == that.description) true else false
            }
        } else {
            return true
        }
    }

    companion object {
        // Two XOR-encoded string tables with different keys; every chunk after
        // the first of a table is preceded by its length
        private val labels = run {
            var s = ""
            var cursor = 0
            var messageIndex = 0
            // Four slots are shared by both sources and filled in order.
            val messages = Array(4) { "" }
            var codeBase = 36
            var meta = -1
            var nextMetaCharValue = 6
            // Decodes the first source with codeBase 36. When it runs out while meta is -1, the
            // loop switches to the second source with first length 14 and codeBase 43 and sets
            // meta to 0. The next exhaustion ends the loop.
            while (true) {
                val xorCrypted = s.substring(cursor, cursor + nextMetaCharValue).toCharArray()
                if (xorCrypted.size < 2) {
                    xorCrypted[0] = (xorCrypted[0].code xor 0x0A).toChar()
                }

                decodeChars(codeBase, xorCrypted)
                messages[messageIndex++] = String(xorCrypted).intern()
                cursor += nextMetaCharValue
                if (cursor < s.length) {
                    nextMetaCharValue = s[cursor].code
                    cursor++
                } else if (meta == 0) {
                    break
                } else {
                    s = ""
                    cursor = 0
                    nextMetaCharValue = 14
                    codeBase = 43
                    meta = 0
                }
            }
            return@run messages
        }

        private fun decodeChars(codeBase: Int, xorCrypted: CharArray) {
            for (i in xorCrypted.indices) {
                val base = when (i % 7) {
                    0 -> 0x31
                    1 -> 0x2A
                    2 -> 0x1D
                    3 -> 0x49
                    4 -> 0x18
                    5 -> 0x6F
                    else -> 0x0A
                }
                // At index 0 the mask is 36 xor 0x31 = 0x15 for the first source and 43 xor 0x31 =
                // 0x1A for the second.
                xorCrypted[i] = (xorCrypted[i].code xor (codeBase xor base)).toChar()
            }
        }
    }
}
