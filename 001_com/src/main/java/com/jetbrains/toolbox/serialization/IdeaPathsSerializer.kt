/*
 * Converts IdeaPaths to and from a four-element structure whose element names come from the
 * decoded strings array. serialize passes the object returned by encoder.b(descriptor) to
 * IdeaPaths.write, then calls output.a(descriptor). deserialize reads into nullable locals and
 * records each element it read as a bit in flags. It passes both to IdeaPaths's secondary
 * constructor, which turns unread or null values into empty strings. strings is declared before
 * descriptor, so the object's initialisation fills the array before the descriptor uses it.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.Il

object IdeaPathsSerializer : HJ<IdeaPaths> {
    // Serial names are stored encrypted and decoded once at class initialisation.
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        // The chunked decoding is the same as in IdeaPaths, with eight slots, keys 91 then 76, and
        // starting chunk lengths 7 then 26.
        val decoded = arrayOfNulls<String>(8)
        var count = 0
        var encoded = ""
        var length = "".length
        var chunkLength = 7
        var position = -1
        var cryptKey = 91
        var secondPart = false
        while (true) {
            position++
            decoded[count++] = decryptString(cryptKey, prepareKey(encoded.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                chunkLength = encoded[position].code
            } else if (!secondPart) {
                encoded = ""
                length = "".length
                chunkLength = 26
                position = -1
                cryptKey = 76
                secondPart = true
            } else {
                break
            }
        }
        decoded as Array<String>
    }

    /**
     * Built from strings[6] and the count 4; the element names are added in index order 0 to 3,
     * matching IdeaPaths.write and the flag bits in deserialize.
     */
    override val descriptor: GB = H5(strings[6], this, 4).apply {
        a(strings[2], true)
        a(strings[5], true)
        a(strings[4], true)
        a(strings[3], true)
    }

    /**
     * One entry per element, in the same index order.
     */
    override fun a(): Array<Gj<*>> = arrayOf(Il.b, Il.b, Il.b, Il.b)

    override fun serialize(encoder: Hf, value: IdeaPaths) {
        // write needs the object returned here, and output.a(descriptor) runs only after all
        // fields are written.
        val output = encoder.b(descriptor)
        IdeaPaths.write(value, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Hd): IdeaPaths {
        // The key is read once; a null key changes both which branch runs and how many elements
        // each loop step reads.
        val key = AppDescriptor.getKey()
        var flags = 0
        var systemPath: String? = null
        var configPath: String? = null
        var logPath: String? = null
        var pluginsPath: String? = null

        val compositeDecoder = decoder.e(descriptor)

        // When this returns true, all four elements are read by index in one pass, and flags is
        // set to Int.MAX_VALUE so every bit the constructor tests is set.
        val sequential = compositeDecoder.b()
        if (sequential) {
            systemPath = compositeDecoder.i(descriptor, 0)
            configPath = compositeDecoder.i(descriptor, 1)
            logPath = compositeDecoder.i(descriptor, 2)
            pluginsPath = compositeDecoder.i(descriptor, 3)
            flags = Int.MAX_VALUE
        }
        // The index loop also runs after the one-pass read when the key is null, and its reads
        // then overwrite the values already taken.
        if (!sequential || key == null) {
            loop@ while (true) {
                // An index of -1 ends the loop; any index outside 0 to 3 throws bo(index).
                val index = compositeDecoder.b(descriptor)
                when (index) {
                    -1 -> break@loop
                    0, 1, 2, 3 -> {}
                    else -> throw bo(index)
                }
                // Without the key, reading an element also reads all following ones and then stops.
                if (index == 0) {
                    systemPath = compositeDecoder.i(descriptor, 0)
                    flags = flags or 1
                    if (key != null) continue@loop
                }
                // With a key, each branch reads only its own element and continues; for example,
                // index 2 skips the first two ifs, reads logPath and sets bit 4.
                if (index <= 1) {
                    configPath = compositeDecoder.i(descriptor, 1)
                    flags = flags or 2
                    if (key != null) continue@loop
                }
                if (index <= 2) {
                    logPath = compositeDecoder.i(descriptor, 2)
                    flags = flags or 4
                    if (key != null) continue@loop
                }
                // This line is reached for index 3, or by fall-through without a key; for example,
                // index 1 with a null key reads configPath, logPath and pluginsPath, so flags goes
                // from 0 to 14, and then the loop breaks.
                pluginsPath = compositeDecoder.i(descriptor, 3)
                flags = flags or 8
                if (key == null) break@loop
            }
        }

        compositeDecoder.a(descriptor)
        // The constructor decides each field from flags and the key; the marker argument is null.
        return IdeaPaths(flags, systemPath, configPath, logPath, pluginsPath, null)
    }

    /**
     * Same as in IdeaPaths, except that one-char chunks are XORed with 0x50.
     */
    private fun prepareKey(encryptedText: String): CharArray {
        val key = encryptedText.toCharArray()
        if (key.size < 2) key[0] = (key[0].code xor 0x50).toChar()
        return key
    }

    /**
     * Uses the same scheme with its own seven-value mask cycle; for example, index 7 wraps to mask
     * 77, so with cryptKey 91 the char is XORed with 22.
     */
    private fun decryptString(cryptKey: Int, chars: CharArray): String {
        var mask = 0
        for (index in chars.indices) {
            val i = chars[index].code
            when (index % 7) {
                0 -> mask = 77
                1 -> mask = 76
                2 -> mask = 101
                3 -> mask = 81
                4 -> mask = 14
                5 -> mask = 92
                else -> mask = 80
            }
            val key = cryptKey
            chars[index] = (i xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
