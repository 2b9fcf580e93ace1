/*
 * Converts ToggleConfig to and from an encoder and decoder through a one-element descriptor named
 * with strings decoded at load time. serialize opens an output, lets ToggleConfig.writeSelf emit
 * the flag and finishes with output.a. deserialize records whether element 0 was seen in a bit
 * mask, and ToggleConfig's mask constructor uses it to keep the true default. The strings property
 * is declared before descriptor, so it is filled first.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HF
import c.b.d.HL
import c.b.d.HM

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN, replaceWith = ReplaceWith(expression = ""))
public object ToggleConfigSerializer : HL<ToggleConfig> {
    // Strings are stored encrypted and decoded once when the serializer is loaded.
    private val strings: Array<String> = decodeStrings()

    /**
     * Built from strings[2] with a count of 1, then strings[0] is added as element 0. Changing
     * these indices changes the descriptor's strings.
     */
    override val descriptor: GD = H7(strings[2], this, 1).apply {
        a(strings[0], true)
    }


    public override fun b(): Array<Gl<*>> {
        return HM.a(this)
    }



    public override fun a(): Array<Gl<*>> {
        return arrayOf<Gl<*>>(HF.b)
    }



    public override fun serialize(encoder: Hh, value: ToggleConfig): Unit {
        val serialDesc = descriptor
        val output = encoder.b(serialDesc)
        ToggleConfig.writeSelf(value, output, serialDesc)
        output.a(serialDesc)
    }

    @Suppress("DEPRECATION_ERROR")
    public override fun deserialize(decoder: Hf): ToggleConfig {
        val serialDesc = descriptor

        var localseendiv: Int = 0

        var tmp0: Boolean = false

        val inputElement = decoder.e(serialDesc)
        // When inputElement.b() is true, element 0 is read once and the mask becomes
        // Int.MAX_VALUE, so the flag always counts as seen.
        if (inputElement.b()) {
            tmp0 = inputElement.a(serialDesc, 0)
            localseendiv = Int.MAX_VALUE
        }
        else {
            loop@ while (true) {
                val resultElement = inputElement.b(serialDesc)
                // An empty input hits -1 at once, leaving the mask at 0, so the result keeps
                // enabled = true even though tmp0 is false. An unknown index throws bo.
                when (resultElement) {

                    -1 -> break@loop

                    0 -> {
                        tmp0 = inputElement.a(serialDesc, 0)
                        localseendiv = localseendiv or 1
                    }
                    else -> throw bo(resultElement)
                }
            }
        }
        inputElement.a(serialDesc)
        // The mask, not tmp0, decides the value: a mask of 0 yields true and a mask of 1 yields
        // tmp0.
        return ToggleConfig(localseendiv, tmp0, null)
    }

    // Each segment starts with a chunk of known length; every later chunk is prefixed by its length.
    private fun decodeStrings(): Array<String> {
        val result = Array(5) { "" }
        var count = 0
        val segments = arrayOf("", "")
        val firstLengths = intArrayOf(7, 7)
        val keys = intArrayOf(44, 62)
        for (segment in segments.indices) {
            val data = segments[segment]
            var length = firstLengths[segment]
            var start = 0
            while (true) {
                result[count++] = decode(keys[segment], prepare(data.substring(start, start + length)))
                start += length
                if (start >= data.length) break
                // The char after each chunk holds the next chunk's length, so start steps past it
                // before the next cut. The result array of 5 caps the total chunk count.
                length = data[start].code
                start++
            }
        }
        return result
    }

    private fun prepare(text: String): CharArray {
        val chars = text.toCharArray()
        // Only a one-char chunk gets this extra XOR; longer chunks are returned unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x76).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 58
                1 -> 24
                2 -> 45
                3 -> 3
                4 -> 14
                5 -> 9
                else -> 118
            }
            // Each char is XORed with key xor a mask that repeats every 7 positions. Interning the
            // result lets equal strings share one instance.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
