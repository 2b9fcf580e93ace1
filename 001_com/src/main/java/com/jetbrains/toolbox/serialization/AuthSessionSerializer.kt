/*
 * Writes and reads AuthSession values as two elements: userInfo at index 0 through
 * UserInfoSerializer, and tokenResponse at index 1 through TokenResponseSerializer. decodeStrings
 * fills a string table when the object is initialised, and the descriptor is built from it.
 * serialize passes field writing to AuthSession.writeSelf. deserialize collects both values
 * together with a bitmask of the indices it read, then passes that mask to AuthSession's seen
 * constructor.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Ij

public object AuthSessionSerializer: HJ<AuthSession>
{
    /**
     * Declared before descriptor, so the table is filled before the run block below reads
     * strings[0], strings[5] and strings[2].
     */
    private val strings: Array<String> = decodeStrings()

    public override val descriptor: GB = run {
		val generatedDescriptor = H5(strings[0], this as HJ<*>, 2)
		// These two calls run in the same order as indices 0 and 1 in deserialize and the
		// serializer order in a(), so they must be reordered together.
		generatedDescriptor.a(strings[5], false)
        generatedDescriptor.a(strings[2], false)

        generatedDescriptor
    }

    public override fun b(): Array<Gj<*>> {
        return HK.a(this) as Array<Gj<*>>
    }

    public override fun serialize(encoder: Hf, value: AuthSession) {
		val output = encoder.b(descriptor)
        AuthSession.writeSelf(value, output, descriptor)
		// Runs only after writeSelf has finished with output.
		output.a(descriptor)
    }

    public override fun deserialize(decoder: Hd): AuthSession {
        val desc = descriptor
		var seen = 0
		var userInfo: kotlin.Any? = null
		var tokenResponse: kotlin.Any? = null
		val input = decoder.e(desc)

        // When input.b() is true, both elements are read in index order with no loop. seen becomes
        // Int.MAX_VALUE, so bits 0 and 1 are both set.
        if (input.b()) {
			seen = 2147483647
			userInfo = input.a(descriptor, 0, UserInfoSerializer) as UserInfo
			tokenResponse = input.a(descriptor, 1, TokenResponseSerializer) as TokenResponse
        } else {
            while (true) {
                // Each pass fetches the next index. 0 or 1 sets that field's bit, -1 ends the
                // loop, and any other value is thrown as bo. For example, reading only index 1
                // leaves seen at 2.
                val index: Int = input.b(desc)
                when (index) {
                    0 -> {
                        seen = seen or 1
                        userInfo = input.a(desc, 0, UserInfoSerializer, userInfo) as UserInfo
                    }
                    1 -> {
                        seen = seen or 2
                        tokenResponse = input.a(desc, 1, TokenResponseSerializer, tokenResponse) as TokenResponse
                    }
                    -1 -> {
                    }
                    else -> {
                        throw bo(index)
                    }
                }

                if (index == -1) {
                    break
                }
            }
        }

        // Runs after either branch, once reading is done and before the result is built.
        input.a(desc)
        // Fields that were never read stay null here, and seen tells the constructor which ones
        // were read.
        return AuthSession(seen, userInfo as UserInfo?, tokenResponse as TokenResponse?, null as Ij?)
    }

    // Element serializers, in descriptor order.
    public override fun a(): Array<Gj<*>> {
        return arrayOf<Gj<*>>(UserInfoSerializer as Gj<*>, TokenResponseSerializer as Gj<*>)
    }

    // Rebuilds the string table from its encoded chunks.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(6)
        var count = 0
        var data = ""
        var length = data.length
        // Walks data chunk by chunk. index starts at -1 and is bumped onto the chunk's first char,
        // and chunkLength chars are decoded. The char right after the chunk gives the next chunk's
        // length as its code. Once index passes length, a second part starts with length 7 and key
        // 26, and the loop stops when that part ends.
        var chunkLength = 26
        var key = 5
        var index = -1
        var lastPart = false
        while (true) {
            index++
            val chunk = data.substring(index, index + chunkLength)
            result[count++] = decode(key, prepare(chunk))
            index += chunkLength
            if (index < length) {
                chunkLength = data[index].code
                continue
            }
            if (lastPart) {
                break
            }
            data = ""
            length = data.length
            chunkLength = 7
            index = -1
            key = 26
            lastPart = true
        }
        return result as Array<String>
    }

    private fun prepare(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only a one-char chunk gets this extra XOR with 0x27 before decode.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x27).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every 7 chars and is combined with key. With key 5, char 0 is XORed
            // with 5 xor 76 = 73. Applying the same XOR again restores the input.
            val mask = when (i % 7) {
                0 -> 76
                1 -> 39
                2 -> 40
                3 -> 66
                4 -> 114
                5 -> 108
                else -> 39
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // intern() makes equal decoded strings share one instance.
        return String(chars).intern()
    }
}
