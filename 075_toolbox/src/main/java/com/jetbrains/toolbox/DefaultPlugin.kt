/*
 * An InstallAction that offers details only for items whose source has a location, returning an
 * empty JSON object for those and null for the rest, and whose validate step accepts anything. Its
 * name is the third entry of a four-entry table the companion builds once from two blocks of
 * length-prefixed chunks, each decoded by XOR with a block key and a per-position key.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class DefaultPlugin : InstallAction {

    override fun getName(): String = strings[2]


    /**
     * Null tells the caller this action has no details for an item whose source has no location.
     */
    override fun getDetails(item: AppItem): fR? = if (item.getSource().getLocation() != null) JsonUtils.emptyObject() else null

    /**
     * Left empty, so any details pass validation.
     */
    override fun validate(details: fR, item: AppItem) {}

    companion object {

        private val strings: Array<String> = buildStrings()

        // Packed data holds two blocks of length-prefixed chunks, each block with its own XOR key
        private fun buildStrings(): Array<String> {
            // Four slots: both blocks together must hold exactly four chunks, or the cast in
            // buildStrings fails or a slot goes missing.
            val interned = arrayOfNulls<String>(4)
            var interned_idx = 0

            var xorChars = ""
            var len = xorChars.length
            var xor_len = 10
            var xor_key_idx = 88
            var secondPart = false

            var i = -1
            do {
                i++
                val eq = xorChars.substring(i, i + xor_len)
                val cs = eq.toCharArray()
                if (cs.size < 2) {
                    cs[0] = (cs[0].code xor 0x50).toChar()
                }

                interned[interned_idx++] = decodeString(xor_key_idx, cs)
                i += xor_len
                if (i < len) {
                    // The character after each chunk gives the next chunk's length as its code.
                    xor_len = xorChars[i].code
                    continue
                }
                // The second pass restarts at position -1 with a new first length of 9 and key 38.
                if (secondPart) break
                secondPart = true
                xorChars = ""
                len = xorChars.length
                xor_len = 9
                xor_key_idx = 38
                i = -1
            } while (true)

            return interned as Array<String>
        }

        private fun decodeString(xor_key_idx: Int, cs: CharArray): String {
            var i1 = 0


            do {
                if (cs.size <= i1) {
                    break
                }

                // Position keys cycle every seven characters and are XORed with the block key.
                val key_key_idx = when (i1 % 7) {
                    0 -> 88
                    1 -> 91
                    2 -> 80
                    3 -> 13
                    4 -> 73
                    5 -> 37
                    else -> 80
                }

                var key_first_xor = xor_key_idx.xor(key_key_idx)
                var forth = cs[i1]
                val char4 = forth.code.xor(key_first_xor)

                cs[i1] = char4.toChar()
                i1++
            } while (true)


            // Interning makes equal decoded strings share one instance.
            return String(cs).intern()
        }
    }
}
