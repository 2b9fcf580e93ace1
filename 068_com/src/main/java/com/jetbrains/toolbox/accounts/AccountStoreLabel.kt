/*
 * Builds an account's stored key by joining its provider id, the first entry of a string table and
 * its account id. The table is decoded once, when the object is first used.
 */
package com.jetbrains.toolbox.accounts

// Builds the stored key of an account from its provider id and its own id.
internal object AccountStoreLabel : (Account) -> CharSequence {
    private val STRINGS: Array<String?> = run {
        val table = arrayOfNulls<String>(2)
        var index = 0
        val encoded = ""
        val length = encoded.length
        var chunkLength = 2
        var offset = -1
        // After the first two-char chunk, each chunk's length is read from the char at the current
        // offset, and offset++ then skips that char.
        while (true) {
            offset++
            table[index++] = decode(72, unmask(encoded.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= length) break
            chunkLength = encoded[offset].code
        }
        table
    }

    override fun invoke(account: Account): CharSequence {
        val providerId = account.provider.id
        val accountId = account.id
        // For provider id p and account id a, the result is p, then STRINGS[0], then a.
        return "$providerId${STRINGS[0]}$accountId"
    }

    private fun unmask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x19).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val step = when (i % 7) {
                0 -> 92
                1 -> 46
                2 -> 69
                3 -> 12
                4 -> 115
                5 -> 27
                else -> 25
            }
            // Each char is XORed with key xor a step chosen by its position mod 7; for example,
            // index 8 uses step 46.
            chars[i] = (chars[i].code xor (key xor step)).toChar()
        }
        return String(chars).intern()
    }
}
