/*
 * Reads and writes LaunchConfig through a descriptor of seven elements, whose indices 0 to 6
 * follow the constructor's field order. serialize passes the work to LaunchConfig.write, placed
 * between opening and closing calls on the encoder. deserialize collects field values and a
 * bitmask of the indices seen, then hands both to LaunchConfig's bitmask constructor, which
 * supplies defaults for the missing fields. The element names come from a string table decoded by
 * this object.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.a.Gx
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HD
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Hj
import c.b.d.Hy
import c.b.d.Il

object LaunchConfigSerializer : HJ<LaunchConfig> {
    /**
     * Each decodeStrings() call rebuilds the whole table; entry 3 names the descriptor, and the
     * entries after it name elements 0 to 6. The flag is false only for element 0, name, the one
     * field LaunchConfig gives no default.
     */
    override val descriptor: GB = H5(decodeStrings()[3], LaunchConfigSerializer, 7).apply {
        a(decodeStrings()[2], false)
        a(decodeStrings()[7], true)
        a(decodeStrings()[4], true)
        a(decodeStrings()[8], true)
        a(decodeStrings()[1], true)
        a(decodeStrings()[9], true)
        a(decodeStrings()[0], true)
    }
    override fun b(): Array<Gj<*>> = HK.a(this)
    override fun serialize(encoder: Hf, value: LaunchConfig) {
        val desc = descriptor
        // The output is obtained first and used for every field; output.a(desc) is called only
        // after write returns.
        val output = encoder.b(desc)
        LaunchConfig.write(value, output, desc)
        output.a(desc)
    }

    override fun deserialize(decoder: Hd): LaunchConfig {
        val desc = descriptor
        var seen = 0
        var name: String? = null
        var enabled = true
        var settings: Preference? = null
        var autoStart = true
        var steps: List<ReplacementRules>? = null
        var postAction: VmOptionsConfig? = null
        var environment: Map<String, String>? = null
        decoder.e(desc).run {

            // On this path all seven indices are read in order. seen becomes Int.MAX_VALUE so that
            // every bit test in the constructor passes and each decoded value is used.
            if (b()) {
                seen = Int.MAX_VALUE

                name = i(desc, 0)
                enabled = a(desc, 1)

                settings = a(desc, 2, PreferenceSerializer)
                autoStart = a(desc, 3)
                steps = a(desc, 4, Hj(ReplacementRulesSerializer))
                postAction = b(desc, 5, VmOptionsConfigSerializer)
                environment = a(desc, 6, Hy(Il.b, Il.b))
            } else loop@ while (true) {
                // b(desc) gives the next index; -1 ends the loop and any index outside 0 to 6
                // throws bo. A repeated index is read again, and its bit stays set.
                when (val decodedIndex = b(desc)) {
                    -1 -> break@loop
                    0 -> {
                        name = i(desc, 0)
                        seen = seen or 1
                    }

                    1 -> {
                        enabled = a(desc, 1)
                        seen = seen or 2
                    }

                    2 -> {
                        // The value read earlier, or null, is passed into the read; the same holds
                        // for steps, postAction and environment.
                        settings = a(desc, 2, PreferenceSerializer, settings)
                        seen = seen or 4
                    }

                    3 -> {
                        autoStart = a(desc, 3)
                        seen = seen or 8
                    }

                    4 -> {
                        steps = a(desc, 4, Hj(ReplacementRulesSerializer), steps)
                        seen = seen or 0x10
                    }

                    5 -> {
                        postAction = b(desc, 5, VmOptionsConfigSerializer, postAction)
                        seen = seen or 0x20
                    }

                    6 -> {
                        environment = a(desc, 6, Hy(Il.b, Il.b), environment)
                        seen = seen or 0x40
                    }

                    else -> throw bo(decodedIndex)
                }
            }
            // Called after the last field and before building, so any missing-name error is raised
            // only after input ends.
            a(desc)
            // If only name and autoStart arrived, seen is 1 or 8, which is 9, so those two values
            // are kept and the rest take defaults; with bit 1 clear the constructor throws.
            return LaunchConfig(seen, name, enabled, settings, autoStart, steps, postAction, environment)
        }
    }

    /**
     * Lists one serializer per element in index order 0 to 6; postAction's serializer is wrapped
     * with Gx.a, unlike the others.
     */
    override fun a(): Array<Gj<*>> =
        arrayOf(Il.b, HD.b, PreferenceSerializer, HD.b, Hj(ReplacementRulesSerializer), Gx.a(VmOptionsConfigSerializer), Hy(
            Il.b,
            Il.b
        ))

    // Decodes the class's string table
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        // Eleven slots; the first literal starts with 30-character chunks and key 99, and the
        // second starts with an 8-character chunk and key 59.
        val strings = arrayOfNulls<String>(11)
        var count = 0
        var source = ""
        var length = source.length
        var chunkLength = 30
        var position = -1
        var key = 99
        var lastPart = false
        // Works like the companion's loop in LaunchConfig: each later chunk is preceded by one
        // character whose code is that chunk's length.
        while (true) {
            position++
            val chunk = source.substring(position, position + chunkLength)
            strings[count++] = decodeString(key, decodeChars(chunk))
            position += chunkLength
            if (position < length) {
                chunkLength = source[position].code
                continue
            }
            if (lastPart) {
                return strings as Array<String>
            }
            // The table continues in a second literal with its own key
            source = ""
            length = source.length
            chunkLength = 8
            position = -1
            key = 59
            lastPart = true
        }
    }

    private fun decodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        // A one-character chunk is xored with 0x58 here, a different constant from LaunchConfig's.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x58).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        var index = 0
        while (index < chars.size) {
            // Same seven-step cycle as LaunchConfig but with this object's own masks; each
            // character is xored with key xor mask.
            val mask = when (index % 7) {
                0 -> 96
                1 -> 59
                2 -> 73
                3 -> 69
                4 -> 78
                5 -> 29
                else -> 88
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
            index++
        }
        return String(chars).intern()
    }
}
