/*
 * Converts RemoteConfig to and from its serialized elements, keyed by index: 0 for name, 1 for url
 * and 2 for timeoutMillis. serialize leaves the element writes to RemoteConfig.writeSelf.
 * deserialize gathers the values and a presence bitmask, then leaves checking and defaulting to
 * RemoteConfig's bitmask constructor.
 */
package com.jetbrains.toolbox.http

import c.b.H5
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IZ
import c.b.d.J7
import c.b.d.JH
import c.b.d.JQ
import c.b.d.Ju
import kotlin.aA
import kotlin.o9
import kotlin.oR

@oR("This synthesized declaration should not be used directly", o9(""), aA.HIDDEN)
object RemoteConfigSerializer : Ju<RemoteConfig> {
    private val strings: Array<String> = decodeStrings()

    /**
     * Registers the three elements in index order. Only the third passes true, which matches
     * timeoutMillis as the one property with a default.
     */
    override val descriptor: Im = JQ(strings[3], this, 3).also {
        it.a(strings[6], false)
        it.a(strings[2], false)
        it.a(strings[4], true)
    }

    /**
     * d.a is called only after writeSelf has handed over every element.
     */
    override fun serialize(encoder: I1, value: RemoteConfig) {
        val d = encoder.b(descriptor)
        RemoteConfig.writeSelf(value, d, descriptor)
        d.a(descriptor)
    }

    override fun deserialize(decoder: IZ): RemoteConfig {
        var name: String? = null
        var url: String? = null
        var timeout: Long = 0
        var bitMask = 0
        with(decoder.e(descriptor)) {
            // When b() is true, the elements are read in a fixed order without indices.
            // Int.MAX_VALUE then sets every presence bit, so the constructor neither throws nor
            // substitutes the default timeout.
            if (b()) {
                name = i(descriptor, 0)
                url = i(descriptor, 1)
                timeout = f(descriptor, 2)
                bitMask = Int.MAX_VALUE
            } else {
                do {
                    // Otherwise indices arrive one at a time until -1. A repeated index overwrites
                    // the earlier value, and an unknown index throws bo.
                    val index = b(descriptor)
                    when (index) {
                        -1 -> break
                        0 -> {
                            name = i(descriptor, 0)
                            bitMask = bitMask or 1
                        }
                        1 -> {
                            url = i(descriptor, 1)
                            bitMask = bitMask or 2
                        }
                        2 -> {
                            timeout = f(descriptor, 2)
                            bitMask = bitMask or 4
                        }
                        else -> throw bo(index)
                    }
                } while (true)
            }
            a(descriptor)
        }
        // Example: input holding only name and url gives bitMask 3, so the timeout left at 0 here
        // becomes 10000. Without url, bitMask is 5 and the constructor throws.
        return RemoteConfig(bitMask, name, url, timeout, null)
    }

    /**
     * Returns one entry per element in index order: the same J7 for both String properties and JH
     * for the Long timeout.
     */
    override fun a(): Array<H5<*>> {
        return arrayOf(J7, J7, JH)
    }

    // Rebuilds the string table from its encoded, length-prefixed form.
    private fun decodeStrings(): Array<String> {
        val table = Array(7) { "" }
        var count = 0
        for ((key, encoded, firstLength) in listOf(Triple(35, "", 5), Triple(70, "", 7))) {
            var position = 0
            var length = firstLength
            while (true) {
                table[count++] = decode(key, encoded.substring(position, position + length))
                position += length
                if (position >= encoded.length) break
                length = encoded[position].code
                position++
            }
        }
        return table
    }

    private fun decode(key: Int, encoded: String): String {
        val chars = encoded.toCharArray()
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x4c).toChar()
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 18
                1 -> 41
                2 -> 76
                3 -> 87
                4 -> 93
                5 -> 80
                else -> 76
            }
            // Example: key 35 at index 0 uses mask 18, so that char is XORed with 35 xor 18 = 49.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
