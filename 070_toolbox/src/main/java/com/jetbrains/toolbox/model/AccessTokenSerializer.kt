/*
 * Converts AccessToken to and from an encoded form with one element at index 0. serialize opens a
 * structure, lets AccessToken.writeSelf write the token and then closes it. deserialize reads the
 * element either in one sequential pass or through an index loop, tracks a presence bitmask, and
 * leaves the missing-token check to the AccessToken marker constructor. strings is declared before
 * init, and Kotlin runs initializers in declaration order, so the table already exists when the
 * descriptor is built.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Ha
import c.b.c.Hd
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.In

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN
)
public object AccessTokenSerializer : HL<AccessToken> {

    /** String table, decoded once when the serializer is loaded. */
    private val strings: Array<String> = decodeStrings()

    override val descriptor: GD

    init {
        // Passes 1 here against 2 in CredentialsSerializer, in step with the number of a(...)
        // registrations. The single element gets false, where both Credentials elements get true.
        val serialDescriptor = H7(strings[1], this, 1)
        serialDescriptor.a(strings[4], false)
        descriptor = serialDescriptor
    }
    
    public override fun serialize(encoder: Hh, value: AccessToken) {
        val serialDesc: GD = descriptor
        val output: Hd = encoder.b(serialDesc)
        AccessToken.writeSelf(value, output, serialDesc)
        output.a(serialDesc)
    }
    
    @Suppress("DEPRECATION_ERROR")
    public override fun deserialize(decoder: Hf): AccessToken {
        val serialDesc: GD = descriptor
        
        var seen: Int = 0
        var token: String? = null
        
        val input: Ha = decoder.e(serialDesc)
        // Sequential branch: the token is read directly, and seen becomes Integer.MAX_VALUE so
        // that every bit test in the constructor passes.
        if (input.b()) {
            token = input.i(serialDesc, 0)
            seen = Integer.MAX_VALUE
        } else {
            while (true) {
                // Indices are pulled until -1. Index 0 stores the token and sets bit 0, and any
                // other index throws bo with that index.
                when (val index: Int = input.b(serialDesc)) {
                    -1 -> break
                    0 -> {
                        token = input.i(serialDesc, 0)
                        seen = seen or 0x00000001
                    }
                    else -> throw bo(index)
                }
            }
        }
        input.a(serialDesc)
        // If index 0 never arrived, seen is still 0 and the constructor throws rather than
        // returning an instance without a token.
        return AccessToken(seen, token, null)
    }
    
    /** Serializers of the elements, in descriptor order. */
    public override fun a(): Array<Gl<*>> {
        return arrayOf(In.b)
    }

    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(5)
        // The second run resumes at the slot count the first run returned, with its own first
        // length and key.
        val count = unpackStrings("", 7, 69, table, 0)
        unpackStrings("", 7, 89, table, count)
        return table as Array<String>
    }

    /**
     * Decodes the segments of [packed] into [table] starting at [start]; every segment after the first
     * is preceded by a character holding its length. Returns the next free slot.
     */
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        var count = start
        var offset = 0
        var length = firstLength
        while (true) {
            table[count++] = decodeChars(key, prepareChars(packed.substring(offset, offset + length)))
            offset += length
            if (offset >= packed.length) {
                return count
            }
            length = packed[offset].code
            offset++
        }
    }

    /** Flips the lone character of a one-character segment before decoding. */
    private fun prepareChars(segment: String): CharArray {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x25).toChar()
        }
        return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // Index 7 with key 89 wraps to 7 % 7 = 0, giving mask 24 and factor 89 xor 24 = 65.
            val mask = when (index % 7) {
                0 -> 24
                1 -> 105
                2 -> 38
                3 -> 52
                4 -> 82
                5 -> 86
                else -> 37
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
    
}
