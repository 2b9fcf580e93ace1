/*
 * Serializer object for UsedNames, with a one-element descriptor whose element is a list built
 * from Hl(In.b). serialize gets an output from encoder.b(desc), delegates to UsedNames.write$Self
 * and then calls output.a(desc). deserialize mirrors this: it uses decoder.e(desc), reads element
 * 0, calls input.a(desc), and builds UsedNames from a seen-bit mask and the list. strings is
 * declared before $$serialDesc because property initializers run in order and the descriptor reads
 * its names from that table.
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
import c.b.d.HM
import c.b.d.Hl
import c.b.d.In

import com.jetbrains.toolbox.BaseMessage

@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = "", imports = []), level = DeprecationLevel.HIDDEN)
public object ItemListSerializer2 : HL<UsedNames> {
    private val strings: Array<String> = loadStrings()

    /**
     * H7 gets strings entry 0, this object and the element count 1; strings entry 4 is then
     * registered with the flag true.
     */
    private val `$$serialDesc`: GD = H7(strings[0], this, 1).also { it.a(strings[4], true) }

    public override val descriptor: GD get() = `$$serialDesc`

    public override fun a(): Array<Gl<*>>  {
        // One entry per descriptor element, in index order, so index 0 here matches index 0 in
        // deserialize.
        return arrayOf<Gl<*>>(Hl(In.b))
    }

    public override fun b(): Array<Gl<*>>  {
        return HM.a(this)
    }

    public override fun serialize(encoder: Hh, value: UsedNames)  {
        val desc: GD = this.descriptor
        val output: Hd = encoder.b(desc)
        UsedNames.`write$Self`(value, output, desc)
        output.a(desc)
    }

    @Suppress("UNCHECKED_CAST")
    public override fun deserialize(decoder: Hf): UsedNames  {
        val holder: Array<BaseMessage>? = PluginDescriptor.holder()
        val desc: GD = this.descriptor
        var index: Int = 0
        var usedNames: List<String>? = null
        val input: Ha = decoder.e(desc)
        run decoding@{
            // When input.b() is true, element 0 is read once and index becomes Int.MAX_VALUE,
            // which sets every seen bit; with a non-null holder the loop below is skipped.
            if (input.b()) {
                usedNames = input.a(desc, 0, Hl(In.b)) as List<String>?
                index = Int.MAX_VALUE
                if (holder != null) return@decoding
            }
            while (true) {
                // -1 ends the loop, 0 passes the list read so far back into input.a, and any other
                // index throws bo(i).
                val i = input.b(desc)
                when (i) {
                    -1 -> break
                    0 -> {
                        usedNames = input.a(desc, 0, Hl(In.b), usedNames) as List<String>?
                        index = index or 1
                        // With no holder, the loop stops after the first element it reads.
                        if (holder == null) break
                    }
                    else -> throw bo(i)
                }
            }
        }
        input.a(desc)
        // Bit 1 of index tells UsedNames whether usedNames was seen.
        return UsedNames(index, usedNames, null)
    }

    private fun prepareChars(s: String): CharArray {
        val chars: CharArray = s.toCharArray()
        // Only a one-character segment is XORed with 0x3c; longer ones pass through unchanged.
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x3c).toChar()
        return chars
    }

    private fun getString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask: Int = when (i % 7) {
                0 -> 95
                1 -> 78
                2 -> 101
                3 -> 7
                4 -> 50
                5 -> 38
                else -> 60
            }
            // The masks repeat every seven chars; for example, i = 3 uses mask 7 combined with
            // key.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    // Decodes the two length-prefixed string tables of this class.
    @Suppress("UNCHECKED_CAST")
    private fun loadStrings(): Array<String> {
        // Five slots. The first table starts with 26 chars under key 60, the second with 5 chars
        // under key 19, and startIndex carries on across both.
        val result = arrayOfNulls<String>(5)
        var startIndex: Int = 0
        var names: String = ""
        var length: Int = names.length
        var currentKey: Int = 26
        var key: Int = 60
        var lastTable = false
        var i: Int = -1
        while (true) {
            i++
            result[startIndex++] = getString(key, prepareChars(names.substring(i, i + currentKey)))
            i += currentKey
            if (i < length) {
                currentKey = names[i].code
                continue
            }
            if (lastTable) {
                return result as Array<String>
            }
            names = ""
            length = names.length
            currentKey = 5
            key = 19
            i = -1
            lastTable = true
        }
    }
}
